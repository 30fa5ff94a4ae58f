/*
 * Preference click handler that opens the support page with an ACTION_VIEW intent. The page's
 * address comes from the homepageSupportUrl string resource.
 */
package eu.evmenia.optima.settings;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import eu.evmenia.optima.R;

/**
 * Opens the support homepage in the browser.
 */
final class HomepageSupportClickListener implements OnPreferenceClickListener {
	private final SettingActivity activity;

	HomepageSupportClickListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The intent is started from the activity itself, so it needs no NEW_TASK flag, unlike the
		// web client's launches.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.homepageSupportUrl))));
		return true;
	}
}
