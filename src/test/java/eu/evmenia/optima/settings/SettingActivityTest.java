/*
 * Drives SettingActivity through its preference click listeners and the dialogs they open. It
 * checks what lands in SharedPreferences and what the bound WebViewService is told. open registers
 * a newly created WebViewService as the bindService result before setup, so the activity connects
 * to it. idle drains the main looper after each click or button press so dialogs, toasts and
 * posted callbacks have run. A KnxServer answers address discovery, and Wi-Fi scan results and
 * location state are faked through shadows.
 */
package eu.evmenia.optima.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import eu.evmenia.optima.R;
import eu.evmenia.optima.WebService;
import eu.evmenia.optima.service.WebViewService;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import standin.KnxServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by bindable; after a pause it shows whether the activity cleared the cache and what it
     * reloaded.
     */
    private WebViewService service;
    private ActivityController<SettingActivity> controller;

    // as the main screen opens it, with the WebViewService binding Robolectric delivers
    private SettingActivity open() {
        // Must run before setup so the bind made during setup finds a service; the late-bind test
        // covers the other order.
        bindable();
        controller = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup();
        // Delivers the service connection posted to the main looper.
        idle();
        return controller.get();
    }

    private void bindable() {
        Intent intent = new Intent(app, WebViewService.class);
        service = Robolectric.buildService(WebViewService.class, intent).create().get();
        // Tells the shadow application which component and binder to return when this intent is
        // bound.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, WebViewService.class), service.onBind(intent));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(SettingActivity a, String key) {
        Preference p = a.findPreference(key);
        // Calls the listener set on the preference directly, the same path a tap takes.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        idle();
    }

    private static void press(Dialog d, int button) {
        ((AlertDialog) d).getButton(button).performClick();
        idle();
    }

    private static EditText text(Dialog d, int id) {
        return (EditText) d.findViewById(id);
    }

    // waits for a list a background job or a broadcast fills
    private static ListView filled(Dialog d, int id) throws InterruptedException {
        ListView list = (ListView) d.findViewById(id);
        // Polls up to 100 rounds of 50 ms, about 5 s, idling each round so results posted from
        // other threads reach the adapter. The list is returned even if still empty, leaving the
        // failure to the assertion.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().isEmpty()); i++) {
            Thread.sleep(50);
            idle();
        }
        return list;
    }

    @Test
    public void discoveredAddressIsOfferedAndSaved() throws Exception {
        KnxServer server = new KnxServer(InetAddress.getLoopbackAddress(), 0);
        try {
            // The server on loopback answers the discovery search the address dialog starts.
            server.answerDiscovery();
            SettingActivity a = open();
            click(a, "ipPref");
            ListView list = filled(a.pendingDialog, R.id.localServerAddressListView);
            assertEquals("127.0.0.1", list.getItemAtPosition(0));
            // Picking the address copies it into the edit text, and OK saves it to ipPref.
            list.performItemClick(null, 0, 0);
            assertEquals("127.0.0.1", text(a.pendingDialog, R.id.localServerAddressEditText).getText().toString());
            press(a.pendingDialog, DialogInterface.BUTTON_POSITIVE);
            assertEquals("127.0.0.1", prefs.getString("ipPref", null));
        } finally {
            server.close();
        }
    }

    @Test
    public void scannedNetworksReachTheWifiDialog() throws Exception {
        // Fine location is granted but both providers are off, so the activity first prompts to
        // turn location on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Three results come in, two named "home"; the dialog is expected to list 2 networks, with
        // "guest" at position 1.
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("home", "b1", "", -40, 2412),
                ShadowScanResult.newInstance("home", "b2", "", -70, 2412), ShadowScanResult.newInstance("guest", "b3", "", -60, 2412)));
        SettingActivity a = open();
        click(a, "wifiPref");
        // location off: the prompt; declining goes on to the network dialog
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        Dialog d = a.wifiScanDialog;
        assertTrue(d.isShowing());
        ListView list = filled(d, R.id.remoteHomeWifiNetworkListView);
        assertEquals(2, list.getCount());
        // Once results are shown, the progress bar and the "no networks" text are gone.
        assertEquals(View.GONE, d.findViewById(R.id.remoteHomeWifiNetworkProgressBar).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.remoteHomeWifiNetworkNoNetworksFoundTextView).getVisibility());
        list.performItemClick(null, 1, 1);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("guest", prefs.getString("wifiPref", null));

        // no networks found
        click(a, "wifiPref");
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        // Second round: an empty scan, delivered by broadcast, shows the "no networks" text.
        shadowOf(wifi).setScanResults(Arrays.asList());
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
        assertEquals(View.VISIBLE, a.wifiScanDialog.findViewById(R.id.remoteHomeWifiNetworkNoNetworksFoundTextView).getVisibility());
    }

    /**
     * Returns the toast text shown after OK.
     */
    private String changePassword(SettingActivity a, String current, String next, String repeat) {
        click(a, "passPref");
        Dialog d = ShadowAlertDialog.getLatestAlertDialog();
        text(d, R.id.changePasswordCurrentEditText).setText(current);
        text(d, R.id.changePasswordNewEditText).setText(next);
        text(d, R.id.changePasswordRepeatEditText).setText(repeat);
        press(d, DialogInterface.BUTTON_POSITIVE);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void passwordDialogChecksCurrentAndRepeat() {
        SettingActivity a = open();
        // With no password saved, an empty current password is accepted. Different new and repeat
        // values give not_equal. Matching values save "one". After that an empty current password
        // gives the error and leaves "one". The right current password saves "two".
        assertEquals(a.getString(R.string.settings_pwd_not_equal), changePassword(a, "", "one", "two"));
        assertEquals(a.getString(R.string.settings_pwd_equal), changePassword(a, "", "one", "one"));
        assertEquals("one", prefs.getString("passPref", null));
        assertEquals(a.getString(R.string.settings_pwd_error), changePassword(a, "", "two", "two"));
        assertEquals(a.getString(R.string.settings_pwd_equal), changePassword(a, "one", "two", "two"));
        assertEquals("two", prefs.getString("passPref", null));
    }

    // opens settings, changes one key, closes; true when the cache was cleared
    private boolean clearsOnClose(String key, String value) {
        SettingActivity a = open();
        // Written straight to preferences while the screen is open, as an edit there would be.
        prefs.edit().putString(key, value).commit();
        // The activity compares settings on pause.
        controller.pause();
        return shadowOf(service.webView).wasClearCacheCalled();
    }

    @Test
    public void closingReloadsAfterChangesOfTheActiveModeOnly() {
        // In local mode (remotePref unset), changing ipPref clears the cache and reloads with .3
        // on the default port 80. A remote port change does not, and a login name change does.
        // After switching to remote mode, a remote address change reloads and a local port change
        // does not.
        prefs.edit().putString("ipPref", "127.0.0.1").putString("remipPref", "127.0.0.2").commit();
        assertTrue(clearsOnClose("ipPref", "127.0.0.3"));
        assertEquals("http://127.0.0.3:80/ikon/", shadowOf(service.webView).getLastLoadedUrl());
        assertFalse(clearsOnClose("remportPref", "8443"));
        assertTrue(clearsOnClose("loginNamePref", "user"));
        prefs.edit().putBoolean("remotePref", true).commit();
        assertTrue(clearsOnClose("remipPref", "127.0.0.4"));
        assertFalse(clearsOnClose("portPref", "8080"));
    }

    @Test
    public void closingBeforeTheServiceIsBoundReloadsOnALaterClose() {
        prefs.edit().putString("ipPref", "127.0.0.1").commit();
        // Built without bindable, so no service is bound yet.
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        prefs.edit().putString("ipPref", "127.0.0.3").commit();
        // The ipPref change is closed on while nothing is bound.
        controller.pause();
        bindable();
        // Registering the service and resuming binds it, and idle delivers the connection. The
        // next pause then applies the change held back from the first one.
        controller.resume();
        idle();
        controller.pause();
        assertTrue(shadowOf(service.webView).wasClearCacheCalled());
        assertEquals("http://127.0.0.3:80/ikon/", shadowOf(service.webView).getLastLoadedUrl());
    }

    @Test
    public void autostartDelayFollowsTheList() {
        SettingActivity a = open();
        Preference delay = a.findPreference("appAutostartDelayEditTextPreference");
        // The delay stays disabled until the autostart list holds the foreground value.
        assertFalse(delay.isEnabled());
        ((ListPreference) a.findPreference("appAutostartListPreference"))
                .setValue(a.getString(R.string.appAutostartPreferenceValueForeground));
        assertTrue(delay.isEnabled());
    }

    @Test
    public void deleteLogsRemovesTheLogFile() throws Exception {
        SettingActivity a = open();
        // The logger the application created for this test gives the file path.
        File log = WebService.logger.getLogFile();
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "old entry".getBytes());
        click(a, "deleteLogsPreference");
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // a running logger starts a new file at its next line
        assertFalse(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("old entry"));
        assertEquals(a.getString(R.string.deleteLogs_success), ShadowToast.getTextOfLatestToast());
    }
}
