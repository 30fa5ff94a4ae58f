package eu.evmenia.optima.settings;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import eu.evmenia.optima.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the WIFI scan results and lists the network names found in the open WIFI network
 * dialog. Tapping a name puts it into the network name field.
 */
final class WifiScanReceiver extends BroadcastReceiver implements OnItemClickListener {
	private final SettingActivity activity;

	WifiScanReceiver(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Results also arrive from scans others started, while no WIFI dialog is open.
		Dialog dialog = activity.wifiScanDialog;
		if (dialog == null || !dialog.isShowing()) {
			return;
		}
		WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		List<String> names = new ArrayList<String>();
		for (ScanResult scanResult : wifiManager.getScanResults()) {
			if (!names.contains(scanResult.SSID)) {
				names.add(scanResult.SSID);
			}
		}
		ListView listView = (ListView) dialog.findViewById(R.id.remoteHomeWifiNetworkListView);
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(this);
		dialog.findViewById(R.id.remoteHomeWifiNetworkProgressBar).setVisibility(View.GONE);
		dialog.findViewById(R.id.remoteHomeWifiNetworkNoNetworksFoundTextView).setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		EditText editText = (EditText) activity.wifiScanDialog.findViewById(R.id.remoteHomeWifiNetworkEditText);
		editText.setText((String) parent.getItemAtPosition(position));
	}
}
