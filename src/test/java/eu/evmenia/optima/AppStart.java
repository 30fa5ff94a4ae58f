/*
 * Launches the app as the launcher would, under Robolectric with native graphics, and prints what
 * comes up. The order matters. The address is stored before MainActivity is built. The service
 * binding is registered before the second resume, so that resume binds to the created service. The
 * main looper is drained before anything is read.
 */
package eu.evmenia.optima;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.evmenia.optima.service.WebViewService;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command, not part of the test suite: starts the app the way Android does,
 * under Robolectric as its host, with the server address given as -Daddress=HOST[:PORT] (stored
 * as ipPref, as the settings dialog stores it), prints what the screen shows and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // Without -Daddress an empty address is written, replacing any earlier value.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("ipPref", System.getProperty("address", "")).commit();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start, postCreate, resume and visible, so the activity is already
        // resumed before the permission answer below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();

        // the storage permission request, answered as a user would
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).grantPermissions(permissions);
        // Granting in the shadow first makes later permission checks agree with the granted result
        // passed to the callback.
        activity.onRequestPermissionsResult(0, permissions, new int[] {PackageManager.PERMISSION_GRANTED});

        // the service MainActivity starts and binds on its next resume
        Intent serviceIntent = new Intent(app, WebViewService.class);
        WebViewService service = Robolectric.buildService(WebViewService.class, serviceIntent).create().get();
        // Registering this intent makes the activity's bindService receive this service's binder;
        // it has to be done before the resume below.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(app, WebViewService.class), service.onBind(serviceIntent));
        // The pause is needed so that resume runs again; setup already resumed once before the
        // binding was registered.
        controller.pause().resume();
        // Queued bind callbacks and posted work run only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedService pops the oldest recorded start, so this prints whether any start
        // was recorded.
        System.out.println("service started: " + (shadowOf(app).getNextStartedService() != null));
        ViewGroup toolbar = activity.findViewById(R.id.toolbarLinearLayout);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Each toolbar child is cast to a group whose second child is the label TextView.
            ViewGroup button = (ViewGroup) toolbar.getChildAt(i);
            if (button.getVisibility() == View.VISIBLE)
                System.out.println("toolbar button: " + ((TextView) button.getChildAt(1)).getText());
        }
        // The URL is printed only when the service's web view is visible.
        if (service.webView.getVisibility() == View.VISIBLE)
            System.out.println("web view loaded: " + shadowOf(service.webView).getLastLoadedUrl());
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // EXACTLY specs force the decor view to 480 by 800, the bitmap's size, so layout and
        // drawing fill the whole image.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if target does
        // not exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
