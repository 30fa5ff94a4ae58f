/*
 * Robolectric tests of MainActivity. They check toolbar visibility and the keep-screen-on flag
 * against preferences, the password gate before settings, the information dialog, toolbar actions
 * on the bound WebViewService, and the legacy key move at application start. Before each test, the
 * storage permission is granted and a server address is stored. launch registers a newly created
 * service for binding before building the activity, so the activity binds to that instance and the
 * service field refers to it.
 */
package eu.evmenia.optima;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import eu.evmenia.optima.service.WebViewService;
import eu.evmenia.optima.settings.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private WebViewService service;

    @Before
    public void grant() {
        // Granted before launch, so the activity finds the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only the address is stored, so the port falls back to the app's default.
        prefs.edit().putString("ipPref", "127.0.0.1").commit();
    }

    // the launcher start; the service MainActivity starts and binds
    private MainActivity launch() {
        Intent intent = new Intent(app, WebViewService.class);
        // Each launch creates a new service and replaces the field and the bind registration.
        service = Robolectric.buildService(WebViewService.class, intent).create().get();
        // This must come before the activity is built, because setup resumes it and the bind
        // happens there.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, WebViewService.class), service.onBind(intent));
        // setup runs the whole lifecycle up to a visible, resumed activity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private int visibility(MainActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private boolean screenOn(MainActivity a) {
        // Reads the window flag, so the check covers what the activity applied, not just the
        // stored preference.
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void toolbarShowsChosenButtonsAndScreenFlagFollowsSetting() {
        // Only Home is hidden, so the toolbar stays while that one button is gone.
        prefs.edit().putBoolean("showToolbarHomeCheckBoxPreference", false).putBoolean("wakelockPref", true).commit();
        MainActivity a = launch();
        assertEquals(View.VISIBLE, visibility(a, R.id.toolbarLinearLayout));
        assertEquals(View.GONE, visibility(a, R.id.toolbarHomeLinearLayout));
        assertEquals(View.VISIBLE, visibility(a, R.id.toolbarSettingsLinearLayout));
        assertTrue(screenOn(a));
        // the page sits in the main layout while bound
        assertSame(a.findViewById(R.id.mainRelativeLayout), service.webView.getParent());

        SharedPreferences.Editor e = prefs.edit().putBoolean("wakelockPref", false);
        // These four keys together with Home, still false from above, turn every button off, so
        // the whole toolbar is hidden.
        for (String b : new String[] {"Favorites", "RestartApp", "Reload", "Settings"})
            e.putBoolean("showToolbar" + b + "CheckBoxPreference", false);
        e.commit();
        // A second launch builds a new activity, so the changed preferences are read at creation.
        a = launch();
        assertEquals(View.GONE, visibility(a, R.id.toolbarLinearLayout));
        assertFalse(screenOn(a));
    }

    @Test
    public void settingsAskForPasswordOnlyWhenOneIsSet() {
        MainActivity a = launch();
        // Menu.FIRST selects settings; with no password stored, the settings screen starts at
        // once.
        a.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
        assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        prefs.edit().putString("passPref", "secret").commit();
        // A wrong entry comes first, then the right one. Only the second starts an activity, and
        // the error toast from the first stays the latest, so a correct entry shows no toast.
        for (String entry : new String[] {"wrong", "secret"}) {
            a.findViewById(R.id.toolbarSettingsLinearLayout).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The toolbar click only opens the password dialog; nothing has started yet.
            assertNull(shadowOf(app).getNextStartedActivity());
            ((EditText) dialog.findViewById(R.id.passwordEditText)).setText(entry);
            // The positive button runs its handler, and idling then runs anything it posted.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.settings_pwd_error), ShadowToast.getTextOfLatestToast());
        assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void informationShowsVersionNameAndCode() {
        MainActivity a = launch();
        // Menu.FIRST + 1 selects the information dialog.
        a.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 1));
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Only the first line of the message is checked.
        assertTrue(message, message.startsWith("Version 1.0 Revision 1\n"));
    }

    @Test
    public void toolbarButtonsActOnTheBoundService() {
        MainActivity a = launch();
        // The address changes after launch, so the buttons must read preferences at click time;
        // with no port stored, the URL uses port 80.
        prefs.edit().putString("ipPref", "127.0.0.2").commit();
        a.findViewById(R.id.toolbarHomeLinearLayout).performClick();
        assertEquals("http://127.0.0.2:80/ikon/", shadowOf(service.webView).getLastLoadedUrl());
        a.findViewById(R.id.toolbarFavoritesLinearLayout).performClick();
        // Favorites loads the home URL with a query flag added.
        assertEquals("http://127.0.0.2:80/ikon/?showFavorites=true", shadowOf(service.webView).getLastLoadedUrl());
        a.findViewById(R.id.toolbarReloadLinearLayout).performClick();
        // Reload calls reload on the WebView instead of loading a URL.
        assertEquals(1, shadowOf(service.webView).getReloadInvocations());

        // Restart stops the service, starts MainActivity in a new cleared task and finishes this
        // activity.
        a.findViewById(R.id.toolbarRestartAppLinearLayout).performClick();
        assertEquals(WebViewService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The flags are compared exactly, so no other flag may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(a.isFinishing());
    }

    @Test
    public void legacyKeysAreMovedOnStart() {
        prefs.edit().putBoolean("toolbarPref", false).putBoolean("autostartPref", true).commit();
        // Calling the application's onCreate again runs the migration on the values just seeded.
        app.onCreate();
        assertFalse(prefs.contains("toolbarPref") || prefs.contains("autostartPref"));
        // toolbarPref false becomes a hidden reload button, and autostartPref true becomes
        // foreground autostart.
        assertFalse(prefs.getBoolean("showToolbarReloadCheckBoxPreference", true));
        assertEquals(app.getString(R.string.appAutostartPreferenceValueForeground), prefs.getString("appAutostartListPreference", null));
    }
}
