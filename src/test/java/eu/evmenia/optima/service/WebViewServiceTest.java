/*
 * Checks how WebViewService builds the URL its WebView loads from the preferences and the active
 * network. It also checks the service's response to connectivity broadcasts, notification taps,
 * cache clearing, SSL errors and special links. start builds and creates a new service each time,
 * so it reads the preferences as they stand at that call. loaded reads the last URL from the
 * WebView shadow. network fakes the active ConnectivityManager network and, for Wi-Fi, the
 * WifiManager SSID.
 */
package eu.evmenia.optima.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import eu.evmenia.optima.MainActivity;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.KnxServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private WebViewService start() {
        // Each call runs onCreate on a new instance; earlier instances are left as they are.
        return Robolectric.buildService(WebViewService.class, new Intent(app, WebViewService.class)).create().get();
    }

    private String loaded(WebViewService service) {
        // Returns null when the WebView has loaded nothing.
        return shadowOf(service.webView).getLastLoadedUrl();
    }

    // active network: null, or Wi-Fi with this SSID, or mobile
    private void network(boolean up, String ssid) {
        // If up is false there is no active network; a null ssid means mobile, otherwise Wi-Fi.
        NetworkInfo info = !up ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ssid == null ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        // The SSID is only set for Wi-Fi; a mobile network leaves any earlier Wi-Fi info in place.
        if (ssid != null) {
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setSSID(ssid);
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        }
    }

    @Test
    public void localAndRemoteSettingsMakeTheUrl() throws Exception {
        KnxServer server = new KnxServer(InetAddress.getByName("10.77.0.2"), 0); // the server's side of the veth pair
        try {
            server.publishHeartbeat("dhb-test");
            prefs.edit().putString("ipPref", "dhb-test").putString("portPref", "8080").putBoolean("sslPref", true)
                    .putBoolean("topMenuVisibilityPref", false).commit();
            // sslPref gives https, portPref gives 8080, and the hidden top menu adds
            // hideTopMenu=true.
            assertEquals("https://10.77.0.2:8080/ikon/?hideTopMenu=true", loaded(start()));
        } finally {
            server.close();
        }
        // With remote mode on and no network faked yet, the remote host and port are expected.
        // Remote SSL off gives http, and the hidden side menu appends &hideSideMenu=true.
        prefs.edit().putString("ipPref", "10.0.0.2").putBoolean("sslPref", false).putBoolean("remotePref", true)
                .putString("remipPref", "remote.test").putString("remportPref", "8443")
                .putBoolean("remoteSSLCheckBoxPreference", false).putBoolean("sideMenuVisibilityPref", false)
                .putString("wifiPref", "home").commit();
        assertEquals("http://remote.test:8443/ikon/?hideTopMenu=true&hideSideMenu=true", loaded(start()));
        // on the home Wi-Fi the local address is used, elsewhere the remote one
        network(true, "\"home\"");
        // The local host keeps portPref 8080 from the first part of the test.
        assertEquals("http://10.0.0.2:8080/ikon/?hideTopMenu=true&hideSideMenu=true", loaded(start()));
        network(true, "\"other\"");
        assertTrue(loaded(start()).startsWith("http://remote.test:8443/"));
    }

    @Test
    public void noAddressOrNoNetworkLeavesTheWebViewHidden() {
        WebViewService service = start();
        // With no ipPref set, nothing is loaded and the WebView stays invisible.
        assertEquals(View.INVISIBLE, service.webView.getVisibility());
        assertNull(loaded(service));
        prefs.edit().putString("ipPref", "10.0.0.2").commit();
        // With an address set but no active network, the result is the same.
        network(false, null);
        service = start();
        assertEquals(View.INVISIBLE, service.webView.getVisibility());
        assertNull(loaded(service));
    }

    @Test
    public void networkTypeChangeReloadsOnlyWithAutoReconnect() {
        prefs.edit().putString("ipPref", "10.0.0.2").putBoolean("autoReconnectPref", false).commit();
        WebViewService service = start();
        // ipPref is changed after start, so a reload would show .3 while the loaded URL still
        // shows .2.
        prefs.edit().putString("ipPref", "10.0.0.3").commit();
        network(true, "\"any\"");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // With autoReconnect off the broadcast is ignored. An unset portPref gives port 80.
        assertEquals("http://10.0.0.2:80/ikon/", loaded(service));

        prefs.edit().putBoolean("autoReconnectPref", true).commit();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The network is still Wi-Fi, as at the previous broadcast, so there is no reload.
        assertEquals("http://10.0.0.2:80/ikon/", loaded(service));
        // Switching to mobile changes the network type, and the reload picks up the new ipPref .3.
        network(true, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://10.0.0.3:80/ikon/", loaded(service));
    }

    @Test
    public void notificationTapTellsTheActivityToTerminate() throws Exception {
        start();
        Robolectric.buildActivity(MainActivity.class).create();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()[0]
                .getNotification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("terminate_from_notification_extra", false));
    }

    @Test
    public void clearCacheKeepsOnlySharedPreferences() throws Exception {
        prefs.edit().putString("ipPref", "10.0.0.2").commit();
        WebViewService service = start();
        new File(app.getCacheDir(), "page").createNewFile();
        new File(app.getFilesDir(), "data").createNewFile();
        // data is the app's data directory, the parent of both the cache and files directories.
        File data = app.getCacheDir().getParentFile();
        service.clearCache();
        // After clearCache only shared_prefs is left, and the saved preference still reads back.
        assertEquals(Arrays.asList("shared_prefs"), Arrays.asList(data.list()));
        assertEquals("10.0.0.2", prefs.getString("ipPref", null));
    }

    @Test
    public void sslErrorsAndOutsideLinks() {
        WebViewService service = start();
        WebViewClient client = shadowOf(service.webView).getWebViewClient();
        // Index 0 records proceed() and index 1 records cancel().
        final boolean[] proceeded = new boolean[2];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { proceeded[0] = true; }
            @Override public void cancel() { proceeded[1] = true; }
        };
        // With insecureSSLPref unset the handler is cancelled only; once it is set the error is
        // accepted. A null SslError is passed.
        client.onReceivedSslError(service.webView, handler, null);
        assertArrayEquals(new boolean[] {false, true}, proceeded);
        prefs.edit().putBoolean("insecureSSLPref", true).commit();
        client.onReceivedSslError(service.webView, handler, null);
        assertTrue(proceeded[0]);

        // An ordinary http link stays in the WebView and starts no activity.
        assertFalse(client.shouldOverrideUrlLoading(service.webView, "http://10.0.0.2/ikon/page"));
        assertNull(shadowOf(app).getNextStartedActivity());
        // An openURL link decodes its url parameter and opens it with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(service.webView, "ikonwebapp://openURL?url=http%3A%2F%2Fexample.test%2Fa"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.test/a", intent.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(service.webView, "ikonwebapp://openCamera?url=rtsp%3A%2F%2Fcam.test%2F1"));
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals("rtsp://cam.test/1 video/*", intent.getDataString() + " " + intent.getType());
        assertTrue(client.shouldOverrideUrlLoading(service.webView, "rtsp://cam.test/2"));
        assertEquals("video/*", shadowOf(app).getNextStartedActivity().getType());
    }
}
