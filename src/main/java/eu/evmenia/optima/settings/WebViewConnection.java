/*
 * Service connection that stores the bound service's binder, cast to WebViewController, in the
 * activity's webViewBinder field on connect, and clears the field when Android reports the
 * connection lost.
 */
package eu.evmenia.optima.settings;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import eu.evmenia.optima.service.WebViewController;

/**
 * Keeps the bound WebView service's controller in SettingActivity while bound.
 */
final class WebViewConnection implements ServiceConnection {
	private final SettingActivity activity;

	WebViewConnection(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast fails with ClassCastException for any binder that is not a WebViewController.
		activity.webViewBinder = (WebViewController) service;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.webViewBinder = null;
	}
}
