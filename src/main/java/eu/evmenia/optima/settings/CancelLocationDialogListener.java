package eu.evmenia.optima.settings;

import android.content.DialogInterface;

/**
 * Cancel button of the enable location service dialog: goes on to the WIFI network dialog, where
 * the name can be typed.
 */
final class CancelLocationDialogListener implements DialogInterface.OnClickListener {
	private final SettingActivity activity;

	CancelLocationDialogListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.startWifiScan();
	}
}
