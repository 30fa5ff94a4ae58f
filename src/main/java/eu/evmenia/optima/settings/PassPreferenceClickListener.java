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
		// 4 is SettingActivity's DIALOG_CHANGE_PASSWORD_DIALOG.
		SettingActivity.showSettingsDialog(activity, 4);
		return true;
	}
}
