package eu.evmenia.optima.settings;

import android.app.Dialog;
import android.view.View;

/**
 * Home button of a nested preference screen: closes that screen's dialog.
 */
final class ScreenDialogHomeClickListener implements View.OnClickListener {
	private final Dialog dialog;

	ScreenDialogHomeClickListener(SettingActivity activity, Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		dialog.dismiss();
	}
}
