package eu.evmenia.optima.settings;

import android.content.DialogInterface;
import android.widget.Toast;

import eu.evmenia.optima.R;
import eu.evmenia.optima.WebService;

/**
 * OK button of the delete logs dialog: deletes the log file and tells how that went.
 */
final class ConfirmDeleteLogsDialogListener implements DialogInterface.OnClickListener {
	private final SettingActivity activity;

	ConfirmDeleteLogsDialogListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (WebService.logger.deleteLogFile()) {
			Toast.makeText(activity, R.string.deleteLogs_success, Toast.LENGTH_SHORT).show();
		}
		else {
			Toast.makeText(activity, R.string.deleteLogs_error, Toast.LENGTH_SHORT).show();
		}
	}
}
