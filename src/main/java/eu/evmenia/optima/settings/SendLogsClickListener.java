/*
 * Preference click handler that starts an AsyncSendLogEmail for the settings activity with false
 * as its second argument, then reports the click as handled.
 */
package eu.evmenia.optima.settings;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import eu.evmenia.optima.logging.AsyncSendLogEmail;

/**
 * Mails the log file.
 */
final class SendLogsClickListener implements OnPreferenceClickListener {
	private final SettingActivity activity;

	SendLogsClickListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// A new task object is built for each click.
		new AsyncSendLogEmail(activity, false).execute();
		return true;
	}
}
