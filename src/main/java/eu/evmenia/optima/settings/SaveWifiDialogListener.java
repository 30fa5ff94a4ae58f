package eu.evmenia.optima.settings;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * OK button of the home WIFI network dialog: stores the network name as typed.
 */
final class SaveWifiDialogListener implements DialogInterface.OnClickListener {
	private final SettingActivity activity;
	private final EditText editText;

	SaveWifiDialogListener(SettingActivity activity, EditText editText) {
		this.activity = activity;
		this.editText = editText;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.sharedPreferences.edit().putString("wifiPref", editText.getText().toString()).commit();
	}
}
