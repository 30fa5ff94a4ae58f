/*
 * Fills the list view inside the dialog that SettingActivity holds as pendingDialog with the given
 * addresses, and copies a tapped entry into that dialog's address field. run touches views, so it
 * must run on the main thread.
 */
package eu.evmenia.optima.settings;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import eu.evmenia.optima.R;

import java.util.List;

/**
 * Shows the discovered addresses in the local server address dialog. Tapping one puts it into
 * the address field.
 */
final class ServerListUiUpdater implements Runnable, OnItemClickListener {
	private final SettingActivity activity;
	private final List<String> list;

	ServerListUiUpdater(SettingActivity activity, List<String> list) {
		this.activity = activity;
		this.list = list;
	}

	@Override
	public void run() {
		// Relies on pendingDialog still holding the local server address layout when this runs.
		ListView listView = (ListView) activity.pendingDialog.findViewById(R.id.localServerAddressListView);
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, list));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		EditText editText = (EditText) activity.pendingDialog.findViewById(R.id.localServerAddressEditText);
		// position indexes the same list the adapter wraps, so the field gets exactly the tapped
		// row's text.
		editText.setText(list.get(position));
	}
}
