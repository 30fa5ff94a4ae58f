package eu.evmenia.optima.settings;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import eu.evmenia.optima.R;

/**
 * OK button of the change password dialog. The current entry must equal the stored password
 * (empty when none is set) and the new entry its repeat; only then is the new password stored.
 */
final class SavePasswordDialogListener implements DialogInterface.OnClickListener {
	private final SettingActivity activity;
	private final EditText currentEditText;
	private final EditText newEditText;
	private final EditText repeatEditText;

	SavePasswordDialogListener(SettingActivity activity, EditText currentEditText, EditText newEditText, EditText repeatEditText) {
		this.activity = activity;
		this.currentEditText = currentEditText;
		this.newEditText = newEditText;
		this.repeatEditText = repeatEditText;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String currentPassword = activity.sharedPreferences.getString("passPref", "");
		String newPassword = newEditText.getText().toString();
		int message;
		if (!currentEditText.getText().toString().contentEquals(currentPassword)) {
			message = R.string.settings_pwd_error;
		}
		else if (!newPassword.contentEquals(repeatEditText.getText())) {
			message = R.string.settings_pwd_not_equal;
		}
		else {
			activity.sharedPreferences.edit().putString("passPref", newPassword).commit();
			message = R.string.settings_pwd_equal;
		}
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}
}
