package eu.evmenia.optima.settings;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

/**
 * Clears the web content cache and loads the content again, through the bound service.
 */
final class DeleteCachePreferenceClickListener implements OnPreferenceClickListener {
	private final SettingActivity activity;

	DeleteCachePreferenceClickListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		activity.webViewBinder.service.clearCache();
		activity.webViewBinder.service.reload();
		return true;
	}
}
