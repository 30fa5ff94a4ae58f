/*
 * Robolectric tests for the older screens: WebAppOPTIMA with its WebService, the boot broadcast,
 * and the OPTIMASettings and OPTIMAExtSettings preference activities. Each test seeds the default
 * shared preferences before building a component, because the screens read them when created or
 * resumed. Queued work is driven by idling the main looper. Where results arrive later than an
 * idle, the tests poll with short sleeps and a bounded number of tries.
 */
package eu.evmenia.optima;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import standin.KnxServer;

@RunWith(RobolectricTestRunner.class)
public class LegacyTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private void idle() {
		// Runs the tasks that are due on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void webScreenShowsTheServiceWebViewAndItsNotificationClosesBoth() throws Exception {
		// The port is stored as text, and the expected URL is built from address and port.
		prefs.edit().putString("ipPref", "127.0.0.1").putString("portPref", "8080").commit();
		// Reports a connected WIFI network as active, so the screen sees the network as available.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ComponentName service = new ComponentName(app, WebService.class);
		ServiceController<WebService> sc = Robolectric.buildService(WebService.class).create();
		// Any bind to WebService will receive this created service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(service, sc.get().onBind(null));

		ActivityController<WebAppOPTIMA> ac = Robolectric.buildActivity(WebAppOPTIMA.class).create();
		// the start the screen asks for runs before its binding is delivered, as on a device
		sc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		ac.start().resume();
		// The service owns the WebView; the screen only hosts it as the first child of webContent.
		WebView web = sc.get().mWebView;
		assertSame(web, ((ViewGroup) ac.get().findViewById(R.id.webContent)).getChildAt(0));
		// Polls for up to 50 tries of 100 ms, because idling alone does not bring the first load.
		for (int i = 0; i < 50 && shadowOf(web).getLastLoadedUrl() == null; i++) {
			Thread.sleep(100);
		}
		assertEquals("http://127.0.0.1:8080/ikon/", shadowOf(web).getLastLoadedUrl());

		// the loading dialog stays until the page asks to hide it
		assertTrue(WebAppOPTIMA.pd.isShowing());
		// The page asks for this through a custom-scheme URL that the client intercepts.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ikonwebapp://hide_loadingscreen");
		idle();
		assertFalse(WebAppOPTIMA.pd.isShowing());

		// a certificate error stops the load unless the user allows insecure SSL
		final boolean[] passed = new boolean[2];
		SslErrorHandler ssl = new SslErrorHandler() {
			@Override public void proceed() { passed[0] = true; }
			@Override public void cancel() { passed[1] = true; }
		};
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The error argument is null here, so the choice shown depends only on insecureSSLPref.
		client.onReceivedSslError(web, ssl, null);
		assertArrayEquals(new boolean[] {false, true}, passed);
		prefs.edit().putBoolean("insecureSSLPref", true).commit();
		client.onReceivedSslError(web, ssl, null);
		// passed[1] is still true from the first call; only the proceed flag is new.
		assertTrue(passed[0]);

		// a failed load is tried again after 5 s, on the main thread
		web.loadUrl("about:blank");
		client.onReceivedError(web, -2, "offline", "http://127.0.0.1:8080/ikon/");
		idle();
		// Waits up to 10 s of real time for the delayed retry to be queued; while the looper
		// reports idle, nothing is pending yet.
		for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(100);
		}
		// The retry is queued but has not run yet, so the blank page is still the last load.
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		idle();
		// Idling runs the retry, which reloads the URL that failed.
		assertEquals("http://127.0.0.1:8080/ikon/", shadowOf(web).getLastLoadedUrl());

		// a new address set in the older settings is loaded when the screen comes back
		ac.pause();
		// The settings screen is created over the paused web screen and paused after the address
		// changes, so the web screen's resume sees the new value.
		ActivityController<OPTIMASettings> settings = Robolectric.buildActivity(OPTIMASettings.class).setup();
		prefs.edit().putString("ipPref", "127.0.0.2").commit();
		settings.pause();
		ac.resume();
		// Same bounded polling as above, now waiting for the second address.
		for (int i = 0; i < 50 && !"http://127.0.0.2:8080/ikon/".equals(shadowOf(web).getLastLoadedUrl()); i++) {
			Thread.sleep(100);
		}
		assertEquals("http://127.0.0.2:8080/ikon/", shadowOf(web).getLastLoadedUrl());
		// Changing only the address must not request a cache wipe, and cachePref must read false
		// even though the default given here is true.
		assertFalse(WebAppOPTIMA.deleteCache);
		assertFalse(prefs.getBoolean("cachePref", true));

		// tap on the notification: WebCloseReceiver stops the service and sends the close action
		shadowOf(sc.get()).getLastForegroundNotification().contentIntent.send();
		idle();
		// This first stop comes from the receiver; the second, checked below, comes from the
		// screen once it handles the close intent.
		assertEquals(service, shadowOf(app).getNextStoppedService().getComponent());
		// The close action reaches the running screen as a new intent.
		ac.newIntent(shadowOf(app).getNextStartedActivity());
		assertEquals(service, shadowOf(app).getNextStoppedService().getComponent());
		assertTrue(ac.get().isFinishing());
	}

	@Test
	public void bootStartsMainActivityAfterTheDelayOnlyInForeground() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// With autostart disabled, the boot broadcast must start nothing.
		prefs.edit().putString("appAutostartListPreference", app.getString(R.string.appAutostartPreferenceValueDisabled)).commit();
		app.sendBroadcast(boot);
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());

		prefs.edit().putString("appAutostartListPreference", app.getString(R.string.appAutostartPreferenceValueForeground))
				.putString("appAutostartDelayEditTextPreference", "1").commit();
		// The time is measured around the broadcast plus idling, so the receiver's wait falls in
		// this span. With a delay of 1 it must last at least 1000 ms and under 5000 ms.
		long start = System.currentTimeMillis();
		app.sendBroadcast(boot);
		idle();
		long waited = System.currentTimeMillis() - start;
		assertTrue("waited " + waited, waited >= 1000 && waited < 5000);
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void homeNetworkListPairsEachAccessPointWithItsName() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Three scanned access points, b1 and b2 named home and b3 named guest; the stored
		// selection maps b0, which is not in range, to home.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("home", "b1", "", -40, 2412), ShadowScanResult.newInstance("home", "b2", "", -70, 2412),
				ShadowScanResult.newInstance("guest", "b3", "", -60, 2412)));
		prefs.edit().putStringSet("multiwifiPref", Collections.singleton("b0")).putString("b0", "home").commit();
		// WebService keeps network state in static fields; they are set by hand and reset in
		// finally so later tests start clean.
		WebService.isNetworkActive = true;
		WebService.netType = ConnectivityManager.TYPE_WIFI;
		try {
			PreferenceActivity a = Robolectric.buildActivity(OPTIMAExtSettings.class).setup().get();
			MultiSelectListPreference p = (MultiSelectListPreference) a.findPreference("multiwifiPref");
			p.performClick(a.getPreferenceScreen());
			// Entries pair with values by index. Stored b0 comes first with its saved name, then
			// each scanned access point in scan order. A repeated name stays because each value is
			// a different access point.
			assertEquals(Arrays.asList("home", "home", "home", "guest"), Arrays.asList(p.getEntries()));
			assertEquals(Arrays.asList("b0", "b1", "b2", "b3"), Arrays.asList(p.getEntryValues()));
		} finally {
			WebService.isNetworkActive = false;
			WebService.netType = 0;
		}
	}

	/**
	 * Back must be refused: the given toast appears and the activity stays open.
	 */
	private void assertStays(PreferenceActivity a, int toast) {
		a.onBackPressed();
		assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void olderSettingsCheckAddressesSwapSslPortsAndListDiscoveredDevices() throws Exception {
		// The only server answers on loopback, so the address dialog should list exactly the
		// loopback address.
		KnxServer knx = new KnxServer(InetAddress.getLoopbackAddress(), 0);
		knx.answerDiscovery();
		try {
			// Both settings activities go through the same checks, and the preferences are reset
			// at the start of each pass.
			for (Class<? extends PreferenceActivity> c : Arrays.asList(OPTIMASettings.class, OPTIMAExtSettings.class)) {
				prefs.edit().putBoolean("remotePref", true).putBoolean("remautoPref", false).putString("remipPref", "")
						.putString("ipPref", "").putString("portPref", "80").putBoolean("sslPref", false)
						.remove("multiwifiPref").commit();
				ActivityController<? extends PreferenceActivity> ac = Robolectric.buildActivity(c).setup();
				PreferenceActivity a = ac.get();
				// Remote access on with an empty remote address blocks leaving.
				assertStays(a, R.string.noremip);
				prefs.edit().putString("remipPref", "remote.example").putBoolean("remautoPref", true).commit();
				// A remote address together with remautoPref true gives a different refusal.
				assertStays(a, R.string.noremautoip);

				prefs.edit().putBoolean("sslPref", true).commit();
				// The open screen reacts to the committed change: switching SSL on stores port
				// 443, and switching it off stores 80 again.
				assertEquals("443", prefs.getString("portPref", ""));
				prefs.edit().putBoolean("sslPref", false).commit();
				assertEquals("80", prefs.getString("portPref", ""));

				Preference ip = a.findPreference("ipPref");
				// Calling the click listener directly opens the discovery dialog, whose items are
				// the addresses found.
				ip.getOnPreferenceClickListener().onPreferenceClick(ip);
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				assertEquals(Arrays.asList("127.0.0.1"), Arrays.asList(shadowOf(d).getItems()));
				// Tapping an item stores that address at once, with no OK step.
				shadowOf(d).clickOnItem(0);
				assertEquals("127.0.0.1", prefs.getString("ipPref", ""));

				// Only the extended screen also requires a home network; storing one access point
				// satisfies it.
				if (c == OPTIMAExtSettings.class) {
					assertStays(a, R.string.nohomenet);
					prefs.edit().putStringSet("multiwifiPref", Collections.singleton("00:11:22:33:44:55")).commit();
				}
				// With every check met, back now finishes the activity.
				a.onBackPressed();
				assertTrue(a.isFinishing());
				// Pausing ends this pass before the other activity class is built.
				ac.pause();
			}
		} finally {
			knx.close();
		}
	}
}
