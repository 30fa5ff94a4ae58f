package eu.evmenia.optima.settings;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import eu.evmenia.optima.OPTIMASettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the local server address dialog and runs the KNX discovery off the UI thread. The
 * addresses found are handed to {@link SettingActivity#onServerListChanged(List)}.
 */
final class IpPreferenceClickListener implements OnPreferenceClickListener, Runnable {
	private final SettingActivity activity;

	IpPreferenceClickListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		activity.pendingDialog = SettingActivity.showSettingsDialog(activity, SettingActivity.DIALOG_LOCAL_SERVER_ADDRESS_DIALOG);
		new Thread(this).start();
		return true;
	}

	@Override
	public void run() {
		// The Listener sends the request and collects the replies while discoverKnxDevices waits.
		new Thread(new OPTIMASettings.Listener()).start();
		List<String> list = new ArrayList<String>();
		for (CharSequence address : OPTIMASettings.discoverKnxDevices()) {
			list.add(address.toString());
		}
		activity.onServerListChanged(list);
	}
}
