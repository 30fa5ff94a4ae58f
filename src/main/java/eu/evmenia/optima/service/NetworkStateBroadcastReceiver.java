/*
 * Listens for connectivity broadcasts and reloads the owning WebViewService when the resolved
 * network type changes and the automatic-reconnect preference allows it. The constructor records a
 * starting type. Each broadcast compares the newly resolved type with the stored one, stores the
 * new one, and only then decides whether to reload. The public networkType field is shared state:
 * WebViewService.reload reads it to choose between loading and hiding the page.
 */
package eu.evmenia.optima.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import eu.evmenia.optima.R;
import eu.evmenia.optima.connection.ConnectionModeResolver;
import eu.evmenia.optima.connection.NetworkType;
import eu.evmenia.optima.logging.AppLog;

public class NetworkStateBroadcastReceiver extends BroadcastReceiver {

	private Context context = null;

	private WebViewService service = null;

	/**
	 * Last resolved network type. WebViewService.reload reads it directly, so it must be current
	 * before reload is called.
	 */
	public NetworkType networkType = null;

	private SharedPreferences preferences = null;

	public NetworkStateBroadcastReceiver(Context context, WebViewService service) {
		AppLog.log("NETWORK_STATE_RECEIVER", "initializing");
		this.context = context;
		this.service = service;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		// The baseline is taken at construction, so a broadcast that reports the same type as at
		// startup does not trigger a reload.
		this.networkType = ConnectionModeResolver.getNetworkType(this.context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		AppLog.log("NETWORK_STATE_RECEIVER", "network state change detected");

		// The active NetworkInfo is used only for logging; the decision below rests on
		// ConnectionModeResolver.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		if (info != null) {
			AppLog.log("NETWORK_STATE_RECEIVER", "network state: " + info.getDetailedState());
		} else {
			AppLog.log("NETWORK_STATE_RECEIVER", "network state: no active network");
		}

		// Keep the previous value before it is overwritten so the two can be compared.
		NetworkType oldNetworkType = this.networkType;
		NetworkType newNetworkType = ConnectionModeResolver.getNetworkType(context);

		AppLog.log("NETWORK_STATE_RECEIVER", "old network type: " + this.networkType);
		AppLog.log("NETWORK_STATE_RECEIVER", "new network type: " + newNetworkType);

		// Stored before service.reload() runs, because reload checks this field. Moving from
		// NO_NETWORK to a network with the old value still stored would wrongly hide the page
		// again.
		this.networkType = newNetworkType;

		// Falls back to the resource default when the user never set the preference.
		boolean automaticReconnectEnabled = this.preferences.getBoolean("autoReconnectPref", context.getResources().getBoolean(R.bool.automaticReconnectPreferenceDefaultValue));

		// Only a change of type reloads. Hopping between two networks that resolve to the same
		// type leaves the page alone.
		if (oldNetworkType != newNetworkType) {
			AppLog.log("NETWORK_STATE_RECEIVER", "new network is different from old network");
			if (automaticReconnectEnabled) {
				AppLog.log("NETWORK_STATE_RECEIVER", "automatic reconnect enabled, reloading");
				this.service.reload();
			} else {
				AppLog.log("NETWORK_STATE_RECEIVER", "automatic reconnect disabled, ignoring");
			}
		} else {
			AppLog.log("NETWORK_STATE_RECEIVER", "new network is same as old network");
		}
	}
}
