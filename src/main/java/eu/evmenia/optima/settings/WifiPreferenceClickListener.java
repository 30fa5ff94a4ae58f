package eu.evmenia.optima.settings;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

/**
 * From Android 6.0 on, scanning for WIFI networks needs the fine location permission: it is
 * asked for first, and SettingActivity.onRequestPermissionsResult goes on from there.
 */
final class WifiPreferenceClickListener implements OnPreferenceClickListener {
	private final SettingActivity activity;

	WifiPreferenceClickListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			activity.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, SettingActivity.REQUEST_FINE_LOCATION_PERMISSION);
		}
		else {
			activity.checkLocationAndScan();
		}
		return true;
	}
}
