/*
 * WebViewClient of the service's web view. buildUrl derives the start address from the connection
 * mode and preferences. shouldOverrideUrlLoading sends app-prefixed and rtsp links to outside
 * apps. onPageFinished, when no one is logged in, stores the credentials as cookies and loads
 * buildUrl again. onReceivedSslError follows insecureSSLPref.
 */
package eu.evmenia.optima.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import eu.evmenia.optima.R;
import eu.evmenia.optima.Utils;
import eu.evmenia.optima.connection.ConnectionMode;
import eu.evmenia.optima.connection.ConnectionModeResolver;
import eu.evmenia.optima.logging.AppLog;

/**
 * Builds the start URL from the settings, sends the page's external links to outside apps, logs
 * in with the stored credentials and decides on SSL errors.
 */
public class UrlWebViewClient extends WebViewClient {

	/**
	 * Links starting with this prefix ask for an outside app; openURL and openCamera pick the
	 * kind, and the target follows url=.
	 */
	private static final String URL_APP = "ikonwebapp";
	private static final String URL_EXTERNAL = "openURL";
	private static final String URL_CAM = "openCamera";
	private static final String URL_RTSP = "rtsp";
	/**
	 * Cookie names under which onPageFinished stores the login name and password.
	 */
	private static final String USERNAME = "USERNAME";
	private static final String PASSWORD = "PASSWORD";

	/**
	 * Used to read preferences and strings and to start outside activities.
	 */
	private Context context = null;

	/**
	 * The view that is reloaded after the auto-login cookies are set.
	 */
	private WebView webView = null;

	public UrlWebViewClient(Context context, WebView webView) {
		this.context = context;
		this.webView = webView;
	}

	/**
	 * LOCAL: url_prefix (url_prefix_ssl with sslPref) + ipPref with a heartbeat name resolved +
	 * ':' + portPref + url_suffix_new + menu parameters. REMOTE: the same from remipPref,
	 * remportPref and remoteSSLCheckBoxPreference.
	 */
	public static String buildUrl(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String address;
		String port;
		boolean ssl;
		// REMOTE and NONE both take the remote branch, so the URL is built from the remote
		// settings even with no network.
		if (ConnectionModeResolver.getConnectionMode(context) == ConnectionMode.LOCAL) {
			address = Utils.replaceHostnameWithIP(preferences.getString("ipPref", ""));
			// The defaults apply only when a key was never stored; a stored empty string stays
			// empty.
			port = preferences.getString("portPref", "80");
			ssl = preferences.getBoolean("sslPref", false);
		} else {
			address = preferences.getString("remipPref", "");
			port = preferences.getString("remportPref", "443");
			ssl = preferences.getBoolean("remoteSSLCheckBoxPreference", true);
		}
		// Example: LOCAL with address A, port 8080, sslPref off and both menus visible gives
		// url_prefix + "A:8080" + url_suffix_new with no query string.
		String url = context.getString(ssl ? R.string.url_prefix_ssl : R.string.url_prefix) + address + ':' + port
				+ context.getString(R.string.url_suffix_new) + generateMenuVisibilityURLParams(context, preferences);
		AppLog.log("WEB", "built URL: " + url);
		return url;
	}

	/**
	 * Returns an empty string while both menus are visible; otherwise it returns a query starting
	 * with '?' with one parameter per hidden menu, joined by '&' when both are hidden, e.g.
	 * top=true&side=true after the '?'.
	 */
	private static String generateMenuVisibilityURLParams(Context context, SharedPreferences preferences) {
		String urlParams = "";
		boolean topMenuVisible = preferences.getBoolean("topMenuVisibilityPref", true);
		boolean sideMenuVisible = preferences.getBoolean("sideMenuVisibilityPref", true);
		if (!topMenuVisible || !sideMenuVisible) {
			urlParams += "?";
			if (!topMenuVisible) {
				urlParams += context.getString(R.string.urlParamTopMenu) + "=true";
			}
			if (!sideMenuVisible) {
				if (!topMenuVisible) {
					urlParams += "&";
				}
				urlParams += context.getString(R.string.urlParamSideMenu) + "=true";
			}
		}
		return urlParams;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		AppLog.log("WEB", "shouldOverrideUrlLoading, url: " + url);
		Intent intent = null;
		// An app link that matches neither marker leaves intent null, so the web view loads it
		// itself.
		if (url.startsWith(URL_APP)) {
			if (url.contains(URL_EXTERNAL)) {
				// Takes the text between the first url= and any later one, URL-decodes it and
				// opens it as given.
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Uri.decode(url.split("url=")[1])));
			} else if (url.contains(URL_CAM)) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(Uri.decode(url.split("url=")[1])), "video/*");
			}
		} else if (url.startsWith(URL_RTSP)) {
			intent = new Intent(Intent.ACTION_VIEW);
			// The whole rtsp link is decoded and handed to a video player.
			intent.setDataAndType(Uri.parse(Uri.decode(url)), "video/*");
		}
		// Returning false lets the WebView load the URL normally.
		if (intent == null) {
			return false;
		}
		AppLog.log("WEB", "opening in an outside app: " + intent.getData());
		// NEW_TASK lets the launch work from a context that is not an activity, such as a service.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.context.startActivity(intent);
		// Returning true tells the WebView the link was handled, so it does not navigate.
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		AppLog.log("WEB", "onPageFinished, url: " + url);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		String loginName = preferences.getString("loginNamePref", "");
		String loginPass = preferences.getString("loginPassPref", "");
		Uri uri = Uri.parse(url);
		String server = uri.getScheme() + "://" + uri.getHost();
		CookieManager cookieManager = CookieManager.getInstance();
		// A server that carries only its index version cookie has nobody logged in yet: the stored
		// credentials are set as cookies and the start page is loaded again with them.
		if ("_indexVersion=2".equals(cookieManager.getCookie(server + "/ikon"))
				&& loginName.length() != 0 && loginPass.length() != 0) {
			AppLog.log("WEB", "performing auto-login (cookies)");
			cookieManager.setCookie(server, USERNAME + '=' + loginName);
			cookieManager.setCookie(server, PASSWORD + '=' + loginPass);
			this.webView.loadUrl(buildUrl(this.context));
		}
		super.onPageFinished(view, url);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		AppLog.log("WEB", "onReceivedSslError, error: " + error);
		// With insecureSSLPref on, every certificate error is accepted; otherwise the default
		// handling runs, which cancels the load.
		if (PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("insecureSSLPref", false)) {
			handler.proceed();
		} else {
			super.onReceivedSslError(view, handler, error);
		}
	}
}
