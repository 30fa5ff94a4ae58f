/*
 * Runs a foreground Android service that owns a Cordova WebView and loads the configured server's
 * web app into it, choosing a local or remote address from the preferences and the current
 * network. onCreate starts the shared logger, posts an ongoing notification and registers a
 * connectivity receiver. On a network change the receiver reruns checkNetworkStatus and, depending
 * on auto mode and on whether the activity is showing, restarts the activity or rebuilds the
 * WebView. Loading always goes initializeWebView → updatePropFromSharedPrefs → reloadApp, and the
 * inner client intercepts app links, retries after load errors and performs a cookie-based
 * auto-login. State is shared through public static fields here and on WebAppOPTIMA (act, ctx,
 * handler, pd, isShowing).
 */
package eu.evmenia.optima;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Toast;

import eu.evmenia.optima.logging.Logger;
import eu.evmenia.optima.logging.PeriodicLoggingAlarm;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

public class WebService extends Service {

	/**
	 * Login credentials, reloaded from loginNamePref/loginPassPref by updatePropFromSharedPrefs
	 * and read by onPageFinished for the cookie auto-login; static, so they outlive a single
	 * service instance.
	 */
	public static String				l_name, l_pass;
	/**
	 * Notification id handed to startForeground.
	 */
	private static final int			NOTIFICATION		= 1;
	/**
	 * Markers searched with contains() inside links that start with "ikonwebapp"; URL_RTSP is
	 * instead matched as a prefix of the whole URL.
	 */
	private static final String			URL_HIDE_PD			= "hide_loadingscreen";
	private static final String			URL_EXTERNAL		= "openURL";
	private static final String			URL_CAM				= "openCamera";
	private static final String			URL_RTSP			= "rtsp";
	/**
	 * Cookie names used for auto-login; PASSWORD is also the key masked in the debug cookie log.
	 */
	private static final String			USERNAME			= "USERNAME";
	private static final String			PASSWORD			= "PASSWORD";
	/**
	 * Appended to the WebView user-agent string; the same text is the scheme prefix that
	 * shouldOverrideUrlLoading intercepts.
	 */
	private static final String			USER_AGENT			= "ikonwebapp";
	private BroadcastReceiver			networkStateReceiver;
	private SharedPreferences			prefs;
	/**
	 * Read from remotePref, remautoPref and sslPref; isRemote and isAuto choose which host/port
	 * preferences apply, isSSL chooses http or https for home loads.
	 */
	private boolean						isRemote, isAuto, isSSL;
	/**
	 * Server host without scheme or port; in local mode it holds the result of
	 * Utils.replaceHostnameWithIP, and reloadApp joins it with port and the URL resources.
	 */
	public String						url;
	private String						port;
	public CordovaWebView				mWebView;
	private CookieManager				mCookieManager;
	/**
	 * True only when ConnectivityManager reported an active network on the last check;
	 * initializeWebView configures and loads only while it is true.
	 */
	public static boolean				isNetworkActive		= false;
	private Notification				notification		= null;
	/**
	 * Cleared by reloadApp and set again when the page requests the hide_loadingscreen link.
	 */
	public static boolean				receivedHideLoadingscreen	= true;
	/**
	 * True from initializeWebView until showContents runs; while true, onStartCommand does not
	 * ping the activity handler.
	 */
	public boolean						isLoading			= false;
	/**
	 * netReload is set after the receiver reinitialises the WebView; isHome decides between the
	 * local (http or https) and remote (https) address.
	 */
	public boolean						netReload			= false, isHome;
	/**
	 * ConnectivityManager network type from the last check; compared before and after each
	 * connectivity broadcast.
	 */
	public static int					netType;
	/**
	 * Cleared at the end of the first connectivity broadcast, so the "first start" branch of the
	 * receiver can run only once per service instance.
	 */
	private boolean						isFirstStart		= true;
	public boolean						runningPing			= false;
	public boolean						looping				= false;
	private boolean						reloadFromPageLoadError = false;
	/**
	 * Single logger shared by every instance and by the static deleteDir; created lazily in
	 * onCreate.
	 */
	public static Logger				logger				= null;
	/**
	 * Host as read before the next hostname-to-IP replacement; reloadApp rebuilds url from it for
	 * each home load.
	 */
	private String						urlOriginal			= null;
	/**
	 * Returned by onBind so in-process clients can reach this instance through
	 * LocalBinder.getService.
	 */
	private final IBinder				mBinder				= new LocalBinder();

	@Override
	public void onCreate() {
		super.onCreate();

		// Static, so a recreated service reuses the existing logger instead of building a second
		// one.
		if (logger == null) {
			logger = new Logger(PreferenceManager.getDefaultSharedPreferences(getBaseContext()));
		}

		// Logger.running guards against starting a second logging thread for the same logger.
		if (!Logger.running) {
			new Thread(logger).start();
		}
		
		// setup periodic logging alarm
		PeriodicLoggingAlarm.firstSetup(this);

		logger.log("creating service", "SERVICE");
		logger.log("creating notification", "SERVICE");

		// create the notification
		Intent notificationIntent = new Intent("action_close_web_optima");

		PendingIntent notificationPendingIntent = PendingIntent.getBroadcast(
				this,
				0,
				notificationIntent,
				2);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext());
		builder.setAutoCancel(true);
		builder.setContentTitle(getString(R.string.local_service_label));
		builder.setSmallIcon(R.drawable.notification);
		builder.setWhen(System.currentTimeMillis());
		builder.setOngoing(true);
		builder.setContentText(getString(R.string.local_service_stop));
		builder.setContentIntent(notificationPendingIntent);

		notification = builder.build();

		// Keeps the service in the foreground, showing the ongoing notification built above under
		// id 1.
		startForeground(NOTIFICATION, notification);

		logger.log("creating network-change receiver", "SERVICE");

		// create the network change receiver
		networkStateReceiver = new BroadcastReceiver() {

			// Snapshots type and location, refreshes them, and treats any difference as a network
			// change; e.g. moving from home Wi-Fi to mobile gives netType TYPE_WIFI → TYPE_MOBILE
			// and isHome true → false, so netChanged becomes true.
			@Override
			public void onReceive(Context context, Intent intent) {

				// load auto-reconnect preference
				prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				boolean autoReconnect = prefs.getBoolean("autoReconnectPref", true);

				if (autoReconnect) {
					logger.log("network change received", "SERVICE");

					boolean netChanged = false;

					int oldNetType = netType;
					boolean oldNetLocation = isHome;

					checkNetworkStatus();

					if (oldNetType != netType || oldNetLocation != isHome) {
						// network changed, log networkType and networkLocation
						logger.log("network has changed! " +
								"networkType: " + oldNetType + " => " + netType +
								" - networkLocation: " + oldNetLocation + " => " + isHome,
								"SERVICE");
						netChanged = true;
					}

					// Three cases: the activity is visible after the first broadcast (restart it,
					// and in auto mode also reload the WebView); auto mode with a change (build
					// the WebView if needed and load); the very first broadcast with a change
					// (restart the visible activity, or build and load).
					if (WebAppOPTIMA.isShowing && !isFirstStart) {
						logger.log("app already showing and not first start, restarting app", "SERVICE");

						Intent i1 = new Intent(context, WebAppOPTIMA.class);
						i1.addFlags(Intent.FLAG_FROM_BACKGROUND);
						i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						// The "action" extra tells the restarted activity which action to perform;
						// SINGLE_TOP reuses the top instance instead of stacking a new one.
						i1.putExtra("action", "action_restart_web");
						context.startActivity(i1);

						if (isAuto && netChanged) {
							if (mWebView != null) {
								logger.log("automatic mode, network changed and webview existing", "SERVICE");
								initializeWebView();
								netReload = true;
							}
						}
					} else if (isAuto && netChanged) {
						logger.log("automatic mode and network changed", "SERVICE");

						if (mWebView == null) {
							logger.log("no webview, creating", "SERVICE");
							// The WebView is built on WebAppOPTIMA.act, so this path needs the
							// activity reference to be set.
							mWebView = new CordovaWebView(WebAppOPTIMA.act);
						}
						initializeWebView();
						netReload = true;
					} else if (netChanged && isFirstStart) {
						logger.log("network changed and first start", "SERVICE");

						if (WebAppOPTIMA.isShowing) {
							logger.log("app already showing, restarting app", "SERVICE");
							Intent i1 = new Intent(context, WebAppOPTIMA.class);
							i1.addFlags(Intent.FLAG_FROM_BACKGROUND);
							i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							i1.putExtra("action", "action_restart_web");
							context.startActivity(i1);
						} else {
							if (mWebView == null) {
								logger.log("no webview, creating", "SERVICE");
								mWebView = new CordovaWebView(WebAppOPTIMA.act);
							}
							initializeWebView();
							netReload = true;
						}
					}

					// set to false in any case, so it will never be set to true
					// again in this loop
					isFirstStart = false;

				} else {
					logger.log("network change received, but network reconnect disabled", "SERVICE");
				}
			}
		};

		// Registered for the life of the service and unregistered in onDestroy; the two calls must
		// stay paired.
		IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(networkStateReceiver, intentFilter);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.log("onStartCommand", "SERVICE");

		// Refreshes netType and isHome before the WebView is created, so initializeWebView picks
		// the right address.
		checkNetworkStatus();

		Log.d("EVMENIA", "SERVICE - onStartCommand - WebView: " + mWebView);

		// Without an activity context no WebView can be built, so the whole process is terminated.
		if (WebAppOPTIMA.ctx == null) {
			// no activity context available, terminate the process
			System.exit(1);
		} else {
			if (mWebView == null) {
				logger.log("no webview, creating", "SERVICE");
				// Built on WebAppOPTIMA.ctx here, whereas the receiver uses WebAppOPTIMA.act.
				mWebView = new CordovaWebView(WebAppOPTIMA.ctx);
				initializeWebView();
			} else {
				// if the activity is not currently loading, notify it
				// so the dialog displays the latest status
				if (!isLoading) {
					logger.log("app not loading", "SERVICE");
					WebAppOPTIMA.handler.sendEmptyMessage(0);
				}
			}
		}

		// START_STICKY asks the system to recreate the service after it is killed; the intent
		// argument is not read here.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		logger.log("onDestroy", "SERVICE");

		// Must match the registerReceiver call in onCreate.
		unregisterReceiver(networkStateReceiver);

		if (mWebView != null) {
			logger.log("destroying webview", "SERVICE");
			// handleDestroy releases the Cordova view; nulling the field makes later callbacks and
			// restarts treat the WebView as absent.
			mWebView.handleDestroy();
			mWebView = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		logger.log("onBind", "SERVICE");
		return mBinder;
	}

	/*
	 * Helper Method
	 * Checks on various network-states
	 */
	@SuppressLint("NewApi")
	public void checkNetworkStatus() {
		logger.log("checking network status", "SERVICE");

		// Preferences are loaded first, so the url chosen in this call uses isHome from the
		// previous check; initializeWebView reloads them afterwards with the updated value.
		updatePropFromSharedPrefs();

		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo net = connMgr.getActiveNetworkInfo();

		if (net != null) {
			logger.log("active network found", "SERVICE");

			isNetworkActive = true;
			netType = net.getType();

			if (netType == ConnectivityManager.TYPE_MOBILE) {
				logger.log("mobile network found", "SERVICE");
				// isHome to skip https in Settings
				isHome = false;
			} else if (netType == ConnectivityManager.TYPE_WIFI) {
				logger.log("WIFI network found", "SERVICE");

				WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);

				// Before API 12 a single home BSSID from wifiPref is compared; from API 12 the
				// BSSID must be in the multiwifiPref set (default: the empty_array resource). A
				// listed BSSID means home; otherwise auto or remote mode means away, and plain
				// local mode treats any Wi-Fi as home.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1
						&& wifiMgr.getConnectionInfo().getBSSID().contentEquals(prefs.getString("wifiPref", "none"))) {
					logger.log("home-network and SDK < 12", "SERVICE");
					// isHome = to skip https
					isHome = true;
				} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && prefs.getStringSet("multiwifiPref",
						new HashSet<String>(Arrays.asList(getResources().getStringArray(R.array.empty_array))))
						.contains(wifiMgr.getConnectionInfo().getBSSID())) {
					logger.log("home-network and SDK > 11", "SERVICE");
					// isHome = to skip https
					isHome = true;
				} else if (isAuto || isRemote) {
					logger.log("automatic-mode and remote => not home-network", "SERVICE");
					// isHome = to skip https
					isHome = false;
				} else {
					logger.log("home-network", "SERVICE");
					// isHome = to skip https
					isHome = true;
				}
			} else if (netType == ConnectivityManager.TYPE_ETHERNET) {
				// Ethernet always counts as home; other network types leave isHome and netType's
				// location unchanged.
				logger.log("ETH network found", "SERVICE");

				isHome = true;
			}

		} else {
			// With no network, netType and isHome keep their previous values; only isNetworkActive
			// changes.
			logger.log("no active network found", "SERVICE");

			isNetworkActive = false;
		}

		try {
			// Pauses the calling thread for one second before returning to the caller.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Helper Method
	 * Loads the user preferences
	 */
	public void updatePropFromSharedPrefs() {
		logger.log("updating properties from shared preferences", "SERVICE");

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// Address selection: local mode uses ipPref/portPref (default 80) with the hostname
		// replaced by an IP; remote manual mode uses remipPref/remportPref (default 443); remote
		// auto mode picks between them by isHome.
		isRemote = prefs.getBoolean("remotePref", false);
		isAuto = prefs.getBoolean("remautoPref", false);

		// depending on remote settings, read the url
		if (isRemote) {
			if (isAuto) {
				if (isHome) {
					url = prefs.getString("ipPref", "");
					port = prefs.getString("portPref", "80");
					urlOriginal = url;
					url = Utils.replaceHostnameWithIP(urlOriginal);
				} else {
					url = prefs.getString("remipPref", "");
					port = prefs.getString("remportPref", "443");
				}
			} else {
				url = prefs.getString("remipPref", "");
				port = prefs.getString("remportPref", "443");
			}
		} else {
			url = prefs.getString("ipPref", "");
			port = prefs.getString("portPref", "80");
			urlOriginal = url;
			url = Utils.replaceHostnameWithIP(urlOriginal);
		}

		// After this line urlOriginal equals url in every branch, so reloadApp's later replacement
		// starts from the value already chosen here.
		urlOriginal = url;

		l_name = prefs.getString("loginNamePref", "");
		l_pass = prefs.getString("loginPassPref", "");
		isSSL = prefs.getBoolean("sslPref", false);
		// Pushes the cache and reload flags into the activity's static fields;
		// updateSharedPrefsFromProp writes the same two back.
		WebAppOPTIMA.deleteCache = prefs.getBoolean("cachePref", false);
		WebAppOPTIMA.reloadApp = prefs.getBoolean("reloadPref", false);
	}

	/*
	 * Helper Method
	 * Updates the user preferences from the properties
	 */
	public void updateSharedPrefsFromProp() {
		logger.log("updating shared preferences from properties", "SERVICE");

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Only the two activity flags are written back; commit() writes synchronously before
		// returning.
		SharedPreferences.Editor edit = prefs.edit();

		edit.putBoolean("cachePref", WebAppOPTIMA.deleteCache);
		edit.putBoolean("reloadPref", WebAppOPTIMA.reloadApp);
		edit.commit();
	}

	/*
	 * Helper Method
	 * Acts like the onCreate() for the WebApp
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void initializeWebView() {
		// Expects mWebView to be non-null: it is dereferenced on every branch where the network is
		// active.
		logger.log("initlializing webview", "SERVICE");

		updatePropFromSharedPrefs();

		if (isNetworkActive) {
			if (!url.contentEquals("")) {
				logger.log("active network and URL set, starting webview configuration", "SERVICE");

				// Stays true until showContents, which runs when the page requests
				// hide_loadingscreen.
				isLoading = true;

				mCookieManager = CookieManager.getInstance();
				mCookieManager.setAcceptCookie(true);
				CookieManager.setAcceptFileSchemeCookies(true);

				mWebView.setBackgroundColor(Color.parseColor("#00B2DC"));

				final WebSettings settings = mWebView.getSettings();

				mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				// Client and chrome client are bound to WebAppOPTIMA.act cast to CordovaInterface,
				// so the activity must implement that interface.
				mWebView.setWebViewClient(new EvmeniaWebViewClient((CordovaInterface) WebAppOPTIMA.act, mWebView));

				String userAgent = settings.getUserAgentString();

				// check if running on TZA
				if (userAgent.contains("SMART")) {
					// overwrite user-agent so TZA5 is recognized
					userAgent = userAgent.replace("SMART", "TOUCHZONE");
				} else if (userAgent.contains("Client Touch 7")) {
					// overwrite user-agent so TZA7 is recognized
					userAgent = userAgent.replace("Client Touch 7", "TOUCHZONE");
				}

				// overwrite user-agent for TZA9 so its recognized
				if (userAgent.contains("TOUCHZONE")) {
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
						userAgent = userAgent.replace("TOUCHZONE", "TZ_A9");
					}
				}

				settings.setUserAgentString(userAgent + " " + USER_AGENT + " CordovaSuite(version:3), AndroidSDK( version:" + Build.VERSION.SDK_INT + " )");

				Log.d("EVMENIA", "SERVICE - initializeWebView - UserAgent: " + settings.getUserAgentString());

				settings.setJavaScriptEnabled(true);
				settings.setDomStorageEnabled(true);

				// HTML5 app cache lives in a private app directory named HTML5AppCache.
				String appCachePath = getApplicationContext().getDir("HTML5AppCache", Context.MODE_PRIVATE).getPath();

				settings.setAppCachePath(appCachePath);
				settings.setAllowFileAccess(true);
				settings.setAppCacheEnabled(true);
				settings.setDatabaseEnabled(true);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					// Lets media start without a user gesture; the setter exists only from API 17.
					settings.setMediaPlaybackRequiresUserGesture(false);
				}

				mWebView.setWebChromeClient(new CordovaChromeClient((CordovaInterface) WebAppOPTIMA.act, mWebView) {});

				settings.setCacheMode(WebSettings.LOAD_DEFAULT);

				// Starts loading only after every setting and client above is in place.
				reloadApp();

			} else {
				logger.log("active network but no URL set, showing toast", "SERVICE");

				// do not show the page, instead display a toast telling
				// the user to
				// enter the ip
				mWebView.setVisibility(View.INVISIBLE);

				Toast.makeText(getApplicationContext(), R.string.warning_no_ip, Toast.LENGTH_LONG).show();

				WebAppOPTIMA.handler.sendEmptyMessage(0);
			}
		} else {
			logger.log("no active network when initializing", "SERVICE");

			WebAppOPTIMA.handler.sendEmptyMessage(0);

			// no network -> drop the webview
			mWebView = null;
		}
	}

	/*
	 * Helper Method
	 * Reloads the WebApp
	 */
	public void reloadApp() {
		logger.log("reloadApp()", "SERVICE");

		// Both flags are reset so the loading screen waits for a new hide_loadingscreen request.
		receivedHideLoadingscreen = false;
		reloadFromPageLoadError = false;

		String urlParams = generateMenuVisibilityURLParams();

		// Away loads always use the SSL prefix; home loads use http or https by isSSL. URL shape:
		// prefix + url + ':' + port + url_suffix_new + menu params.
		if (!isHome) {
			final String sLoadUrlRemote = getString(R.string.url_prefix_ssl) + url + ':' + port + getString(R.string.url_suffix_new) + urlParams;

			logger.log("reloadApp(), loading remote url: " + sLoadUrlRemote, "SERVICE");
			mWebView.loadUrl(sLoadUrlRemote);
		} else {
			url = Utils.replaceHostnameWithIP(urlOriginal);
			final String sLoadUrlLocal = getString(!isSSL ? R.string.url_prefix : R.string.url_prefix_ssl) + url + ':' + port + getString(R.string.url_suffix_new) + urlParams;

			logger.log("reloadApp(), loading local url: " + sLoadUrlLocal, "SERVICE");

			// The home load is posted to the UI thread through the activity, while the remote load
			// runs on the calling thread.
			WebAppOPTIMA.act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl(sLoadUrlLocal);
				}
			});
		}
	}

	/*
	 * Helper method
	 * Generates top/side menu visibility params
	 */
	public String generateMenuVisibilityURLParams() {
		// Builds the query for hidden menus: both hidden gives "?<top>=true&<side>=true", only the
		// side menu gives "?<side>=true", both visible gives "". Needs prefs to be loaded first.
		String urlParams = "";

		if (!prefs.getBoolean("topMenuVisibilityPref", true) || !prefs.getBoolean("sideMenuVisibilityPref", true)) {
			urlParams += "?";
			if (!prefs.getBoolean("topMenuVisibilityPref", true)) {
				urlParams += getString(R.string.urlParamTopMenu) + "=true";
			}
			if (!prefs.getBoolean("sideMenuVisibilityPref", true)) {
				if (!prefs.getBoolean("topMenuVisibilityPref", true)) {
					urlParams += "&";
				}
				urlParams += getString(R.string.urlParamSideMenu) + "=true";
			}
		}

		logger.log("generated params for top/side menu visibility: " + urlParams, "SERVICE");

		return urlParams;
	}

	/*
	 * Helper Method
	 * Clears the cache
	 * - If Android on TZA8 use method that does not wipe preferences
	 * - Else use new method
	 */
	public void clearCaches() {
		if (mWebView != null) {
			logger.log("clearing webview cache", "SERVICE");
			// clearCache(true) removes the WebView's disk cache as well as memory.
			mWebView.clearCache(true);
		}

		logger.log("clearing cache", "SERVICE");

		// The cookie manager exists only after initializeWebView has run.
		if (mCookieManager != null) {
			mCookieManager.removeAllCookie();
		}
		WebStorage webStorage = WebStorage.getInstance();
		webStorage.deleteAllData();

		// Old Android (API 10 or below, or a release starting with "2") only deletes the WebView
		// databases and waits three seconds; newer versions wipe the app data directory.
		if ((Build.VERSION.SDK_INT != 0 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) || Build.VERSION.RELEASE.startsWith("2")) {
			logger.log("clearing cache, TZA8", "SERVICE");
			deleteDatabase("webview.db");
			deleteDatabase("webviewCache.db");
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		} else {
			logger.log("clearing cache, TZA9", "SERVICE");
			clearApplicationData();
		}
	}

	private void clearApplicationData() {
		logger.log("clearing application data", "SERVICE");

		File cache = getCacheDir();
		// The parent of the cache directory is the app's data directory; every entry except
		// shared_prefs is deleted, so the preferences survive.
		File appDir = new File(cache.getParent());
		if (appDir.exists()) {
			String[] children = appDir.list();
			for (String s : children) {
				if (!s.equals("shared_prefs")) {
					deleteDir(new File(appDir, s));
				}
			}
		}
	}

	/**
	 * Deletes depth-first: each child is removed before its directory, and the first failure stops
	 * the walk and returns false.
	 */
	private static boolean deleteDir(File dir) {
		logger.log("deleting directory: " + dir, "SERVICE");

		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					logger.log("failed deleting sub-directory of: " + dir, "SERVICE");
					return false;
				}
			}
		}
		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
	 * Cordova client that intercepts app links, retries failed loads and performs auto-login;
	 * errorOccurred marks that the next onPageFinished belongs to a failed load.
	 */
	private class EvmeniaWebViewClient extends CordovaWebViewClient {

		private boolean	errorOccurred	= false;

		public EvmeniaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
			super(cordova, view);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			boolean ret = false;

			logger.log("shouldOverrideUrlLoading(), url: " + url, "WEB");

			if (url.startsWith("ikonwebapp")) {

				if (url.contains(URL_HIDE_PD)) {
					logger.log("URL wants to hide loading screen, no override", "WEB");

					receivedHideLoadingscreen = true;
					showContents();

					ret = false;
				} else if (url.contains(URL_EXTERNAL)) {
					// override the url and then start external application
					String ext_url = url.split("url=")[1];
					ext_url = Uri.decode(ext_url);

					logger.log("URL wants to open external URL, overriding: " + ext_url, "WEB");

					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ext_url));
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);

					ret = true;
				} else if (url.contains(URL_CAM)) {
					// override the url and then start external
					// application for the camera stream
					String ext_url = url.split("url=")[1];
					ext_url = Uri.decode(ext_url);

					logger.log("URL wants to open external camera, overriding: " + ext_url, "WEB");

					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.parse(ext_url), "video/*");
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

					startActivity(i);
					ret = true;
				}

			} else if (url.startsWith(URL_RTSP)) {
				// override the url and then start external application
				String ext_url = Uri.decode(url);

				logger.log("URL wants to open RTSP, overriding: " + ext_url, "WEB");

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(ext_url), "video/*");
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);

				ret = true;
			}

			return ret;
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingURL) {
			logger.log("onReceivedError() - errorCode: " + errorCode + " - description: " + description + " failingURL: " + failingURL, "WEB");

			WebAppOPTIMA.act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (WebAppOPTIMA.isShowing) {
						logger.log("showing dialog on page-load error", "WEB");

						if (mWebView != null) {
							mWebView.setVisibility(View.INVISIBLE);
						}
						if (WebAppOPTIMA.pd == null) {
							WebAppOPTIMA.pd = new ProgressDialog(WebAppOPTIMA.ctx);
						}
						WebAppOPTIMA.pd.setTitle(getString(R.string.app_name));
						WebAppOPTIMA.pd.setMessage(getString(R.string.error_connecting) + "\n\n" +
								getString(R.string.error_code) + ": " + errorCode + "\n" +
								getString(R.string.error_message) + ":\n" + description + "\n\n" +
								getString(R.string.attempting_reconnect));
						WebAppOPTIMA.pd.setCancelable(false);
						// A null listener makes Cancel just dismiss the dialog.
						WebAppOPTIMA.pd.setButton(getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
						WebAppOPTIMA.pd.show();
					}
				}
			});

			// Set before the error page finishes, so onPageFinished skips its handler message for
			// that page.
			errorOccurred = true;

			Thread myThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						logger.log("5s pause before attempting re-connect", "WEB");
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// the WebView is only touched on the UI thread, and only while it is kept
					WebAppOPTIMA.act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							reloadFromPageLoadError = true;
							if (mWebView != null) {
								reloadApp();
							}
						}
					});
				}
			});
			myThread.start();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			logger.log("onPageFinished(), url: " + url, "WEB");

			// Only a successful load pings the activity handler; the flag is consumed here.
			if (errorOccurred) {
				errorOccurred = false;
			} else {
				WebAppOPTIMA.handler.sendEmptyMessage(0);
			}

			String urlParams = generateMenuVisibilityURLParams();

			// warn if an SSL url was loaded in the home network while SSL is disabled
			if (url.startsWith(getString(R.string.url_prefix_ssl)) && isHome && !isSSL) {
				Toast.makeText(getApplicationContext(), R.string.warning_no_ssl, Toast.LENGTH_LONG).show();
			}

			// the cookie manager may not be initialized yet
			if (mCookieManager != null) {
				// Cookies are looked up for prefix + url + "/ikon", with the same http/https rule
				// as reloadApp.
				String dadCookies = mCookieManager.getCookie(getString(!isSSL && isHome ? R.string.url_prefix : R.string.url_prefix_ssl) + WebService.this.url + "/ikon");

				if (dadCookies == null) {
					dadCookies = "null";
				}

				Log.d("EVMENIA", "SERVICE - EvmeniaWebViewClient - onLoadFinished - 2 - cookie: " + dadCookies.replaceAll(PASSWORD + "=[^;]*", PASSWORD + "=***"));

				// Auto-login fires only when the cookie string is exactly "_indexVersion=2" and
				// both credentials are non-empty: it sets USERNAME and PASSWORD cookies on the
				// host, then reloads the start page.
				if (dadCookies.contentEquals("_indexVersion=2") && ((!l_name.contentEquals("")) && (!l_pass.contentEquals("")))) {
					if (!dadCookies.contains(USERNAME)) {

						logger.log("performing auto-login for new server (cookies)", "WEB");

						mCookieManager.setAcceptCookie(true);
						mCookieManager.setCookie(getString(!isSSL && isHome ? R.string.url_prefix : R.string.url_prefix_ssl) + WebService.this.url, USERNAME + '=' + l_name);
						mCookieManager.setCookie(getString(!isSSL && isHome ? R.string.url_prefix : R.string.url_prefix_ssl) + WebService.this.url, PASSWORD + '=' + l_pass);
						mWebView.loadUrl(getString(isSSL || !isHome ? R.string.url_prefix_ssl : R.string.url_prefix) + WebService.this.url + ':' + port + getString(R.string.url_suffix_new) + urlParams);
					}
				}
			}

			// also if sent to other url first, then in onPageFinished-event add parameters when
			// loading last page
			urlParams = urlParams.replace("?", "&");
			if (url.contains(getString(R.string.url_suffix)) && urlParams.length() > 0 && !url.contains(urlParams)) {
				logger.log("final page loaded, reloading url with top/side menu-visibility params", "WEB");
				mWebView.loadUrl(url + urlParams);
			}

			// Called last so Cordova's own page-finished handling sees the final state.
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			logger.log("onReceivedSslError(), error: " + error, "WEB");

			// a certificate error is passed only where the user has allowed insecure SSL
			if (prefs.getBoolean("insecureSSLPref", false)) {
				WebAppOPTIMA.pd.setMessage(getString(R.string.dialog_mess2));
				handler.proceed();
			} else {
				handler.cancel();
			}
		}

		/*
		 * Helper Method
		 * Shows the contents of the WebApp once loading has finished
		 */
		private void showContents() {
			logger.log("showing webview contents", "WEB");

			// Clearing isLoading lets onStartCommand notify the activity again; the WebView
			// becomes visible again after being hidden on error or for a missing URL.
			isLoading = false;

			WebAppOPTIMA.handler.sendEmptyMessage(0);

			mWebView.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * class for client binder
	 */
	public class LocalBinder extends Binder {
		WebService getService() {
			return WebService.this;
		}
	}
}
