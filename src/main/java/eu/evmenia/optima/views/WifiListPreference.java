/*
 * Fills this list preference's choices from Wi-Fi scan results each time its dialog is about to be
 * built, so the list reflects the latest scan rather than fixed XML entries. Each scan result
 * gives one choice: its SSID is shown and its BSSID is stored as the value. Choices are gathered
 * only when the active network is Wi-Fi; otherwise the dialog opens with an empty list.
 */
package eu.evmenia.optima.views;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class WifiListPreference extends ListPreference {
    public WifiListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        List<String> listEntries = new ArrayList<String>();
        List<String> listValues = new ArrayList<String>();
        ConnectivityManager connMgr;
        NetworkInfo net;

        connMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        net = connMgr.getActiveNetworkInfo();

        // No active network, or one that is not Wi-Fi, leaves both lists empty.
        if(net != null && net.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiMgr = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> list = wifiMgr.getScanResults();
            // Several access points broadcasting one SSID each add a row, so a name can repeat
            // while the BSSID values differ.
            for(ScanResult sr : list){
                listEntries.add(sr.SSID);
                listValues.add(sr.BSSID);
            }
        }

        CharSequence[] charSequenceEntries = listEntries.toArray(new CharSequence[listEntries.size()]);
        CharSequence[] charSequenceValues = listValues.toArray(new CharSequence[listValues.size()]);
        // Entries and values must be set before the super call, because ListPreference reads them
        // when it fills the dialog.
        setEntries(charSequenceEntries);
        setEntryValues(charSequenceValues);

        super.onPrepareDialogBuilder(builder);

    }

}
