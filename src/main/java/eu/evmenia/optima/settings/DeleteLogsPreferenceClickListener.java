/*
 * Preference click handler that has SettingActivity show the delete logs confirmation. Nothing is
 * deleted here; the OK button's listener does that.
 */
package eu.evmenia.optima.settings;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

/**
 * Opens the delete logs dialog.
 */
final class DeleteLogsPreferenceClickListener implements OnPreferenceClickListener {
	private final SettingActivity activity;

	DeleteLogsPreferenceClickListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		SettingActivity.showSettingsDialog(activity, SettingActivity.DIALOG_DELETE_LOGS_DIALOG);
		// Returning true marks the click as handled.
		return true;
	}
}
