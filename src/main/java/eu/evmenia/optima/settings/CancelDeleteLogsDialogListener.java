package eu.evmenia.optima.settings;

import android.content.DialogInterface;

/**
 * Cancel button of the delete logs dialog.
 */
final class CancelDeleteLogsDialogListener implements DialogInterface.OnClickListener {
	CancelDeleteLogsDialogListener(SettingActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
