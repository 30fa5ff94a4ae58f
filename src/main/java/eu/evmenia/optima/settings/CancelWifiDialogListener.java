package eu.evmenia.optima.settings;

import android.content.DialogInterface;

/**
 * Cancel button of the home WIFI network dialog.
 */
final class CancelWifiDialogListener implements DialogInterface.OnClickListener {
	CancelWifiDialogListener(SettingActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
