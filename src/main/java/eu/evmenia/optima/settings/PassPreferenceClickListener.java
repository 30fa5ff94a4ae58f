/*
 * Preference click handler that asks SettingActivity, held from construction, to show its change
 * password dialog through the static showSettingsDialog.
 */
package eu.evmenia.optima.settings;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

/**
 * Opens the change password dialog.
 */
final class PassPreferenceClickListener implements OnPreferenceClickListener {
	private final SettingActivity activity;

	PassPreferenceClickListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		SettingActivity.showSettingsDialog(activity, SettingActivity.DIALOG_CHANGE_PASSWORD_DIALOG);
		// Returning true tells the preference framework that the click is handled.
		return true;
	}
}
