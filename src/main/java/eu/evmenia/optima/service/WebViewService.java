/*
 * Hosts a WebView inside a Service so the page lives apart from any activity, advertised by an
 * ongoing notification whose tap reaches NotificationClickBroadcastReceiver. onCreate builds the
 * notification, configures the WebView and cookies, registers a NetworkStateBroadcastReceiver,
 * then calls reload. reload chooses between hiding the view and loading the URL, using the
 * receiver's networkType and isConfigured, which checks the saved address for the current
 * connection mode. Clients obtain a WebViewController through onBind, and clearCache wipes WebView
 * cache, cookies and app data except shared preferences.
 */
package eu.evmenia.optima.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import eu.evmenia.optima.CrashHandler;
import eu.evmenia.optima.R;
import eu.evmenia.optima.connection.ConnectionMode;
import eu.evmenia.optima.connection.ConnectionModeResolver;
import eu.evmenia.optima.connection.NetworkType;
import eu.evmenia.optima.logging.AppLog;
import eu.evmenia.optima.logging.PeriodicLoggingAlarm;

import java.io.File;

public class WebViewService extends Service {

	/**
	 * reload shows toasts only while this view has a parent, meaning it is attached to a layout
	 * somewhere.
	 */
	public WebView webView = null;

	/**
	 * Handed to clients in onBind and dropped in onDestroy.
	 */
	private WebViewController binder = null;
	
	public NetworkStateBroadcastReceiver networkReceiver = null;
	
	/**
	 * Holds the result of the latest isConfigured call, which overwrites it each time.
	 */
	public boolean configured = false;
	
	@Override
	public void onCreate() {

		super.onCreate();
		
		// Installed first so crashes anywhere in the process, including the setup below, reach
		// CrashHandler.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		AppLog.log("SERVICE", "onCreate");

		AppLog.log("SERVICE", "creating notification");
		
		Intent notificationClickActionBroadcastReceiverIntent = new Intent(getBaseContext(), NotificationClickBroadcastReceiver.class);
		// Tapping the notification (see setContentIntent) sends this broadcast to
		// NotificationClickBroadcastReceiver.
		PendingIntent notifyActionPendingIntent = PendingIntent.getBroadcast(getBaseContext(), 1, notificationClickActionBroadcastReceiverIntent, 2);
				
		String channelId = "";
		
		// From Android O a notification must name an existing channel. This one uses the class's
		// canonical name as both id and label, with no sound, vibration or badge.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channelId = WebViewService.class.getCanonicalName();
			CharSequence name = WebViewService.class.getCanonicalName();
			NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			channel.setShowBadge(false);
			channel.setSound(null, null);
			channel.enableVibration(false);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);

		}
		
		Notification notification = null;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			
			Notification.Builder builder = new Notification.Builder(getBaseContext());
			// A failure while setting the channel is only printed, so the notification is still
			// built.
			try {
				builder.setChannelId(channelId);
			} catch (Error e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			builder.setAutoCancel(true);
	        builder.setContentTitle(getString(R.string.notificationTitle));
	        builder.setContentText(getString(R.string.notificationText));
	        builder.setSmallIcon(R.drawable.notification_icon);
	        builder.setWhen(System.currentTimeMillis());
	        // Ongoing notifications cannot be swiped away, so the tap action is how the user
	        // closes the app.
	        builder.setOngoing(true);
	        builder.setContentIntent(notifyActionPendingIntent);
			notification = builder.build();
			
		} else {
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext());
	        builder.setAutoCancel(true);
	        builder.setContentTitle(getString(R.string.notificationTitle));
	        builder.setContentText(getString(R.string.notificationText));
	        builder.setSmallIcon(R.drawable.notification_icon);
	        builder.setWhen(System.currentTimeMillis());
	        builder.setOngoing(true);
	        builder.setContentIntent(notifyActionPendingIntent);
			notification = builder.build();
		
		}
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again with id 1 replaces this notification rather than adding another.
		notificationManager.notify(1, notification);
		
		PeriodicLoggingAlarm.firstSetup(this);

		this.binder = new WebViewController(this);

		AppLog.log("SERVICE", "configuring WebView");
				
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote debugging of page contents is on only for debuggable builds.
			WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}
	
		this.webView = new WebView(this);
		this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		this.webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// Before Lollipop, CookieSyncManager must exist before cookies are used.
			CookieSyncManager.createInstance(this);
		}
		
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			CookieManager.setAcceptFileSchemeCookies(true);
		}

		CookieManager.getInstance().setAcceptCookie(true);

		this.webView.setWebViewClient(new UrlWebViewClient(this, this.webView));
		this.webView.setWebChromeClient(new WebChromeClientImpl());
		
		WebSettings settings = this.webView.getSettings();
		
		settings.setJavaScriptEnabled(true);		
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);		
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setAppCacheEnabled(true);
		settings.setDatabaseEnabled(true);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			settings.setMediaPlaybackRequiresUserGesture(false);
		}
		// Application cache goes in a private app directory, which clearCache later wipes along
		// with the rest of the app data.
		settings.setAppCachePath(this.getDir("HTML5AppCache", Context.MODE_PRIVATE).getPath());
		
		// The suffix is appended only when ConnectionModeResolver asks for it and the API level is
		// at least ICE_CREAM_SANDWICH.
		if (ConnectionModeResolver.shouldAppendUserAgentSuffix() && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			settings.setUserAgentString(settings.getUserAgentString() + " tz_a9");
		}

		// Must be created before reload() below, which dereferences networkReceiver.networkType;
		// the receiver resolves the initial network type in its constructor.
		this.networkReceiver = new NetworkStateBroadcastReceiver(this, this);
		
		registerReceiver(this.networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// Refreshes the configured field; reload checks the configuration again itself.
		isConfigured();

		reload();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		AppLog.log("SERVICE", "onDestroy");

		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(this.networkReceiver);
		
		if (this.webView != null) {
			AppLog.log("SERVICE", "destroying WebView");
			this.webView.stopLoading();
			this.webView.destroy();
			this.webView = null;
		}

		if (this.binder != null) {
			AppLog.log("SERVICE", "destroying WebViewServiceBinder");
			this.binder = null;
		}
	
	}

	@Override
	public IBinder onBind(Intent intent) {
		AppLog.log("SERVICE", "binding WebViewService with " + intent.getClass());
		return this.binder;
	}
	
	/**
	 * Clears state in four steps: WebView cache, all cookies, every entry in the app data
	 * directory except shared_prefs, and the contents of the external cache directory. Keeping
	 * shared_prefs preserves the addresses and reconnect setting that isConfigured and the network
	 * receiver read.
	 */
	public final void clearCache() {

		File file = null;
		
		AppLog.log("SERVICE", "deleting cache");

		// delete WebView cache
		
		AppLog.log("SERVICE", "deleting cache: WebView");
		webView.stopLoading();
		webView.clearCache(true);

		// delete cookies
		
		AppLog.log("SERVICE", "deleting cache: cookies");
		CookieManager cookieManager = CookieManager.getInstance();
		if (cookieManager != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				cookieManager.removeAllCookies(null);
			} else {
				cookieManager.removeAllCookie();
			}
		}

        // delete everything in the app data directory except the shared preferences
        AppLog.log("SERVICE", "deleting cache: internal cache");
        // The cache directory's parent is the app's data directory, so this removes databases,
        // WebView data and the HTML5AppCache directory too.
        file = this.getCacheDir().getParentFile();
        if (file != null && file.exists()) {
            String[] children = file.list();
            // File.list returns null when the directory cannot be read, in which case nothing is
            // deleted.
            if (children != null && children.length != 0) {
                for (String child : children) {
                    if (child.contentEquals("shared_prefs")) {
                        continue;
                    } else {
                        ConnectionModeResolver.deleteRecursively(new File(file, child));
                    }
                }
            }
        }
		
		// delete external cache, if exists
		
		AppLog.log("SERVICE", "deleting cache: external cache");
		file = this.getExternalCacheDir();
		
		// getExternalCacheDir returns null when external storage is unavailable, so this step is
		// skipped.
		if (file != null) {
			String[] children = file.list();
			if (children != null && children.length != 0) {
				for (String child : children) {
					ConnectionModeResolver.deleteRecursively(new File(file, child));		
				}
			}
		}
	
	}
	
	/**
	 * Checks in a fixed order: no network beats configuration. With NetworkType.NO_NETWORK and a
	 * valid ipPref, the view is still hidden and the noNetwork toast is shown.
	 */
	public final void reload() {
		
		AppLog.log("SERVICE", "reload routine");
		
		// Stops any load in progress before a new one starts or the view is hidden.
		this.webView.stopLoading();
		
		if (this.networkReceiver.networkType == NetworkType.NO_NETWORK) {
			AppLog.log("SERVICE", "no network, can't load");
			this.webView.setVisibility(View.INVISIBLE);
			if (this.webView.getParent() != null) {
				Toast.makeText(this, R.string.noNetwork, Toast.LENGTH_SHORT).show();
			}
		} else if (isConfigured()) {
			AppLog.log("SERVICE", "configured, reloading ....");
			this.webView.setVisibility(View.VISIBLE);
			// The URL comes from UrlWebViewClient.buildUrl, based on the current service state.
			this.webView.loadUrl(UrlWebViewClient.buildUrl(this));
			if (this.webView.getParent() != null) {
				Toast.makeText(this, R.string.loadingContent, Toast.LENGTH_SHORT).show();
			}
		} else {
			AppLog.log("SERVICE", "not configured, can't load");
			this.webView.setVisibility(View.INVISIBLE);
			if (this.webView.getParent() != null) {
				Toast.makeText(this, R.string.notConfigured, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Returns true only when the mode is LOCAL and ipPref is non-empty, or the mode is REMOTE and
	 * remipPref is non-empty. For example, REMOTE mode with only ipPref filled gives false, and
	 * any other mode always gives false. The result is also stored in the configured field.
	 */
	public final boolean isConfigured() {
		AppLog.log("SERVICE", "checking if configured");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String localIP = preferences.getString("ipPref", "");
		String remoteIP = preferences.getString("remipPref", "");
		boolean configured = false;
		ConnectionMode connectionMode = ConnectionModeResolver.getConnectionMode(this);
		if ((connectionMode == ConnectionMode.LOCAL && localIP != null && localIP.length() != 0) || (connectionMode == ConnectionMode.REMOTE && remoteIP != null && remoteIP.length() != 0)) {
			configured = true;
		}
		AppLog.log("SERVICE", "is configured: " + configured);
		return (this.configured = configured);
	}
}
