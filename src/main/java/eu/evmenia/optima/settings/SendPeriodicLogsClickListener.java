package eu.evmenia.optima.settings;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import eu.evmenia.optima.logging.PeriodicLoggingAlarm;

/**
 * Sets the periodic logging alarm up again after the checkbox was toggled.
 */
final class SendPeriodicLogsClickListener implements OnPreferenceClickListener {
	private final SettingActivity activity;

	SendPeriodicLogsClickListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		PeriodicLoggingAlarm.firstSetup(activity);
		return true;
	}
}
