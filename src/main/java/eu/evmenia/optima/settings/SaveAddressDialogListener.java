package eu.evmenia.optima.settings;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * OK button of the local server address dialog: stores the address as typed.
 */
final class SaveAddressDialogListener implements DialogInterface.OnClickListener {
	private final SettingActivity activity;
	private final EditText editText;

	SaveAddressDialogListener(SettingActivity activity, EditText editText) {
		this.activity = activity;
		this.editText = editText;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.sharedPreferences.edit().putString("ipPref", editText.getText().toString()).commit();
	}
}
