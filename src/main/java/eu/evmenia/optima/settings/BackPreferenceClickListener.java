/*
 * Preference click handler that closes the settings screen by finishing its activity; returning
 * true marks the click as handled.
 */
package eu.evmenia.optima.settings;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

/**
 * Closes the settings.
 */
final class BackPreferenceClickListener implements OnPreferenceClickListener {
	private final SettingActivity activity;

	BackPreferenceClickListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		activity.finish();
		return true;
	}
}
