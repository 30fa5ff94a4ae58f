/*
 * Walks a home-screen widget through ConfigurationActivity, WidgetUpdateService and OptimaWidget
 * against a KnxServer on loopback. configure binds a new widget id on the shadow AppWidgetManager,
 * fills in the configuration dialog and presses a button. configureAndDraw then runs the update
 * service the activity started and returns the drawn widget view. setUp routes AsyncTasks to a
 * PausedExecutorService, so press runs the single background send explicitly before the server's
 * stored value is checked. tearDown closes the server.
 */
package eu.evmenia.optima.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import eu.evmenia.optima.R;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.KnxServer;

@RunWith(RobolectricTestRunner.class)
public class OptimaWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The shadow binds widget ids and hands back the views drawn for them.
     */
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * AsyncTask work waits here until runAll is called.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private KnxServer server;
    /**
     * Incremented before each bind, so the first widget is 7 and every configure in a test gets a
     * new id.
     */
    private int id = 6;
    private ActivityController<ConfigurationActivity> config;
    /**
     * Kept so the selected icon row can be checked after configuration.
     */
    private Spinner icons;

    @Before
    public void setUp() throws Exception {
        server = new KnxServer(InetAddress.getLoopbackAddress(), 0);
        // Every AsyncTask started from now on queues on background instead of running.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Places a widget, fills in its configuration dialog and presses OK or Cancel. */
    private void configure(int action, int look, int button) {
        host.bindAppWidgetId(++id, new ComponentName(app, OptimaWidget.class));
        config = Robolectric.buildActivity(ConfigurationActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.widgetKNXIP)).setText("127.0.0.1:" + server.getPort());
        ((EditText) dialog.findViewById(R.id.widgetKNXID)).setText("1/2/3");
        ((EditText) dialog.findViewById(R.id.widgetKNXIDStop)).setText("1/2/4");
        ((EditText) dialog.findViewById(R.id.widgetLabel)).setText("Kitchen");
        icons = (Spinner) dialog.findViewById(R.id.widgetIcon);
        // Selects icon index 2. idle then runs anything the selection posted before the radio
        // groups are set.
        icons.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioGroup) dialog.findViewById(R.id.widgetKNXActionGroup)).check(action);
        ((RadioGroup) dialog.findViewById(R.id.widgetLookAndFeelGroup)).check(look);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Configures with OK and runs the update service the activity started. */
    private View configureAndDraw(int action, int look) {
        configure(action, look, AlertDialog.BUTTON_POSITIVE);
        // OK is expected to start WidgetUpdateService; running it by hand draws the widget into
        // the host.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WidgetUpdateService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) means no flags and start id 1.
        Robolectric.buildService(WidgetUpdateService.class, started).create().startCommand(0, 1);
        return host.getViewFor(id);
    }

    private static int resId(View v, int viewId) {
        View view = v.findViewById(viewId);
        // Takes an ImageView's drawable or, for other views, the background, and returns the
        // resource id it was created from.
        Drawable d = view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground();
        return shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void configuringDrawsTheWidget() {
        // Off/on action with the dark look.
        View v = configureAndDraw(R.id.widgetKNXActionOffOn, R.id.widgetLookAndFeelDark);
        View row = icons.getSelectedView();
        // Icon index 2 is named "Heating" and shows its white image.
        assertEquals("Heating", ((TextView) row.findViewById(R.id.iconName)).getText().toString());
        assertEquals(R.drawable.widget_icon_white_2, resId(row, R.id.iconImage));
        assertEquals(Activity.RESULT_OK, shadowOf(config.get()).getResultCode());
        assertTrue(config.get().isFinishing());
        assertEquals("127.0.0.1:" + server.getPort(), prefs.getString(ConfigurationActivity.KNX_IP_WIDGET_PREFIX + id, null));
        // Off/on needs no stop address, so the filled-in 1/2/4 is not saved.
        assertNull(prefs.getString(ConfigurationActivity.KNX_ID_STOP_WIDGET_PREFIX + id, null));
        assertEquals(2, prefs.getInt(ConfigurationActivity.ICON_WIDGET_INDEX_PREFIX + id, -1));
        assertEquals("Kitchen", ((TextView) v.findViewById(R.id.widgetLabel)).getText().toString());
        assertEquals(R.drawable.widget_icon_white_2, resId(v, R.id.widgetIcon));
        assertEquals(R.drawable.widget_optima_logo_white, resId(v, R.id.widgetOptimaLogo));
        // The dark look's background color.
        assertEquals(0xDB3F403F, ((ColorDrawable) v.findViewById(R.id.widgetBackground).getBackground()).getColor());
        assertEquals(R.anim.widget_button_dark, resId(v, R.id.widgetOn));
        // Off/on hides the stop button and shows the off button.
        assertEquals(View.GONE, v.findViewById(R.id.widgetStop).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.widgetOff).getVisibility());

        // the bright look takes the black icon; off/stop/on shows the stop button
        v = configureAndDraw(R.id.widgetKNXActionOffStopOn, R.id.widgetLookAndFeelBright);
        assertEquals(R.drawable.widget_icon_black_2, resId(v, R.id.widgetIcon));
        assertEquals(R.drawable.widget_optima_logo_black, resId(v, R.id.widgetOptimaLogo));
        assertEquals(R.anim.widget_button_bright, resId(v, R.id.widgetOff));
        assertEquals(View.VISIBLE, v.findViewById(R.id.widgetStop).getVisibility());
    }

    @Test
    public void cancelLeavesTheWidgetUnconfigured() {
        configure(R.id.widgetKNXActionOffOn, R.id.widgetLookAndFeelBlue, AlertDialog.BUTTON_NEGATIVE);
        // Cancel gives RESULT_CANCELED, saves no settings and starts no update service.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config.get()).getResultCode());
        assertTrue(config.get().isFinishing());
        assertNull(prefs.getString(ConfigurationActivity.ICON_WIDGET_NAME_PREFIX + id, null));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void buttonsSendTheValueToTheServer() {
        View v = configureAndDraw(R.id.widgetKNXActionOffStopOn, R.id.widgetLookAndFeelBlue);
        // On sends "1" and off sends "0" to 1/2/3. Stop sends "1" to the stop address 1/2/4 and
        // leaves 1/2/3 at "0".
        press(v, R.id.widgetOn);
        assertEquals("1", server.getValue("1/2/3"));
        press(v, R.id.widgetOff);
        assertEquals("0", server.getValue("1/2/3"));
        assertNull(server.getValue("1/2/4"));
        press(v, R.id.widgetStop);
        assertEquals("1", server.getValue("1/2/4"));
        assertEquals("0", server.getValue("1/2/3"));
    }

    @Test
    public void aDeviceWithOnlyThePhpEndPointGetsTheValue() throws Exception {
        server.close();
        // This server only answers at the PHP path, and the value is still expected to arrive.
        server = new KnxServer(InetAddress.getLoopbackAddress(), 0, "/ikon/modules/system/soapwrapper.php");
        press(configureAndDraw(R.id.widgetKNXActionOffOn, R.id.widgetLookAndFeelBlue), R.id.widgetOn);
        assertEquals("1", server.getValue("1/2/3"));
    }

    private void press(View v, int button) {
        // The drawn button must accept the click, and exactly one background task, the send, must
        // be queued.
        assertTrue(v.findViewById(button).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, background.runAll());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deletingTheWidgetRemovesItsSettings() {
        configureAndDraw(R.id.widgetKNXActionOffStopOn, R.id.widgetLookAndFeelBlue);
        // The widget has 8 keys under the widget prefix ending in its id; after the delete
        // broadcast none are left.
        assertEquals(8, settings());
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, OptimaWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, settings());
    }

    private int settings() {
        int n = 0;
        for (String key : prefs.getAll().keySet()) {
            // Counts keys that start with the widget prefix and end in "_" plus the current id.
            n += key.startsWith("eu.evmenia.optima.widget.") && key.endsWith("_" + id) ? 1 : 0;
        }
        return n;
    }
}
