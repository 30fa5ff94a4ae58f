/*
 * Builds the choices of a multi-select list of access points by merging BSSIDs chosen earlier with
 * those in the current Wi-Fi scan. Shared preferences hold both the selected BSSID set under
 * "multiwifiPref" and a BSSID-to-SSID map written during scans. That map lets a saved BSSID keep
 * its label when it is out of range. Values are deduplicated by BSSID, so a network listed from
 * the saved set is not added again from the scan.
 */
package eu.evmenia.optima.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

import eu.evmenia.optima.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class offer a preference that allow to multi-select more BSSID (of different SSID) at once
 *
 */
@SuppressLint("NewApi")
public class WifiMultiListPreference extends MultiSelectListPreference {

    public WifiMultiListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        List<String> listEntries = new ArrayList<String>();
        List<String> listValues = new ArrayList<String>();
        ConnectivityManager connMgr;
        NetworkInfo net;

        // The same preferences file holds the selection and the BSSID-to-SSID labels.
        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();

        // add past Set
        Set<String> set = sharedPreferences.getStringSet("multiwifiPref", new HashSet<String>(Arrays.asList(getContext().getResources().getStringArray(R.array.empty_array))));
        if (!set.isEmpty()) {
            for (String bssid : set) {
                // Each saved BSSID is looked up as a key to find the SSID recorded when it was
                // last scanned.
                String ssid = sharedPreferences.getString(bssid, "");
                // A BSSID with no recorded SSID is dropped from the list rather than shown without
                // a label.
                if(ssid.contentEquals("")){
                    continue;
                }
                listEntries.add(ssid);
                listValues.add(bssid);
            }
        }

        connMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        net = connMgr.getActiveNetworkInfo();

        // add WiFi actual SSID and BSSID
        if(net != null && net.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiMgr = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> list = wifiMgr.getScanResults();
            for(ScanResult sr : list){
                // Records the label for this BSSID so that later dialogs can still list it once it
                // is out of range; commit() writes each pair synchronously.
                sharedPreferences.edit().putString(sr.BSSID, sr.SSID).commit();
                // Each BSSID is offered once, with its SSID as the label, so entries and values
                // stay paired.
                if(!listValues.contains(sr.BSSID)){
                    listEntries.add(sr.SSID);
                    listValues.add(sr.BSSID);
                }
            }
        }

        CharSequence[] charSequenceEntries = listEntries.toArray(new CharSequence[listEntries.size()]);
        CharSequence[] charSequenceValues = listValues.toArray(new CharSequence[listValues.size()]);

        // Set before the super call so the dialog is built from the merged lists.
        setEntries(charSequenceEntries);
        setEntryValues(charSequenceValues);

        super.onPrepareDialogBuilder(builder);
    }

}
