package eu.evmenia.optima.settings;

import android.content.DialogInterface;

/**
 * Cancel button of the change password dialog.
 */
final class CancelPasswordDialogListener implements DialogInterface.OnClickListener {
	CancelPasswordDialogListener(SettingActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
