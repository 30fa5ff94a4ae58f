package eu.evmenia.optima.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * OK button of the enable location service dialog: opens the system's location settings.
 */
final class EnableLocationDialogListener implements DialogInterface.OnClickListener {
	private final SettingActivity activity;

	EnableLocationDialogListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
}
