package eu.evmenia.optima.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Network type and connection mode of the device, and small helpers the screen and the service
 * share.
 */
public final class ConnectionModeResolver {

	private ConnectionModeResolver() {
	}

	public static NetworkType getNetworkType(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info == null) {
			return NetworkType.NO_NETWORK;
		}
		switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return NetworkType.WIFI;
			case ConnectivityManager.TYPE_MOBILE:
				return NetworkType.MOBILE;
			case ConnectivityManager.TYPE_ETHERNET:
				return NetworkType.ETHERNET;
			default:
				return NetworkType.OTHER;
		}
	}

	public static ConnectionMode getConnectionMode(Context context) {
		return resolve(context);
	}

	/**
	 * No network: NONE. Remote access off: LOCAL. Remote access on: LOCAL while connected to the
	 * home Wi-Fi named in wifiPref, REMOTE otherwise.
	 */
	public static ConnectionMode resolve(Context context) {
		NetworkType networkType = getNetworkType(context);
		if (networkType == NetworkType.NO_NETWORK) {
			return ConnectionMode.NONE;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (!preferences.getBoolean("remotePref", false)) {
			return ConnectionMode.LOCAL;
		}
		if (networkType == NetworkType.WIFI) {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// The SSID comes in double quotes when it is valid UTF-8.
			String ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
			if (ssid.equals(preferences.getString("wifiPref", ""))) {
				return ConnectionMode.LOCAL;
			}
		}
		return ConnectionMode.REMOTE;
	}

	public static ColorFilter createColorFilter(int colour) {
		return new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * True on the wall panels (TouchZone), whose model names carry one of these marks.
	 */
	public static boolean shouldAppendUserAgentSuffix() {
		String model = Build.MODEL;
		return model.contains("SMART") || model.contains("Client Touch 7") || model.contains("TOUCHZONE");
	}

	public static void deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}
}
