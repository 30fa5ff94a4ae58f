package eu.evmenia.optima.settings;

import android.content.DialogInterface;

/**
 * Cancel button of the local server address dialog.
 */
final class CancelAddressDialogListener implements DialogInterface.OnClickListener {
	CancelAddressDialogListener(SettingActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
