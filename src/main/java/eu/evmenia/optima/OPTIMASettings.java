/*
 * Provides the app's settings screen for connection, Wi-Fi and logging options, and finds devices
 * on the local network by UDP multicast. onCreate loads the preferences from XML and attaches
 * click handlers. onResume registers the activity as a change listener; that listener flags the
 * cache for deletion when connection settings change and keeps the port in step with SSL.
 * checkEnablePreferences enables or hides fields according to the mode and the network type.
 * Tapping the IP preference starts a Listener thread that sends one request to the multicast group
 * and gathers the replying addresses into the shared static knxDevices list, while
 * discoverKnxDevices waits a second, sorts that list and hands it to the address dialog.
 */
package eu.evmenia.optima;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.Toast;

import eu.evmenia.optima.logging.AsyncSendLogEmail;
import eu.evmenia.optima.logging.PeriodicLoggingAlarm;
import eu.evmenia.optima.views.WifiListPreference;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as its own preference-change listener, but only between onResume and onPause.
 */
public class OPTIMASettings extends PreferenceActivity implements
SharedPreferences.OnSharedPreferenceChangeListener {

	static boolean debug = true;
	private SharedPreferences prefs;
	/**
	 * Read as the loop condition of every Listener; being static, it is shared by all instances.
	 */
	private static boolean quit = false;
	private CheckBoxPreference remotePreference, remautoPreference;
	private EditTextPreference remip, port, remport;
	private Preference backToLauncher, ip;
	private WifiListPreference wifipref;
	private CheckBoxPreference ssl;
	private PreferenceCategory prefcatlocal, prefcatremote,logsSettings_category;
	private CheckBoxPreference enableLogs_checkbox;
	private Preference sendLogs_preference;
	private Preference deleteLogs_preference;
	private CheckBoxPreference sendPeriodicLogs_checkbox;

	public static final String IP_PREFERENCE = "ipPref";
	public static final String PORT_PREFERENCE = "portPref";
	public static final String BACK_PREFERENCE = "backPreference";
	public static final String LOCAL_PREFCAT = "prefcatlocal";
	public static final String REMOTE_PREFCAT = "prefcatremote";
	public static final String REMOTE_PREFERENCE = "remotePref";
	public static final String REMIP_PREFERENCE = "remipPref";
	public static final String REMPORT_PREF = "remportPref";
	public static final String REMAUTO_PREFERENCE = "remautoPref";
	public static final String WIFI_PREFERENCE = "wifiPref";
	public static final String MULTIWIFI_PREFERENCE = "multiwifiPref";
	public static final String PASS_PREF = "passPref";
	public static final String HIDE_PREF = "hidePref";
	public static final String TOP_MENU_VISIBILITY_PREFERENCE = "topMenuVisibilityPref";
	public static final String SIDE_MENU_VISIBILITY_PREFERENCE = "sideMenuVisibilityPref";
	public static final String AUTO_RECONNECT_PREFERENCE = "autoReconnectPref";
	public static final String CACHE_PREFERENCE = "cachePref";
	public static final String RELOAD_PREFERENCE = "reloadPref";
	public static final String L_NAME_PREFERENCE = "loginNamePref";
	public static final String L_PASS_PREFERENCE = "loginPassPref";
	public static final String AUTOSTART_PREFERENCE = "autostartPref";
	public static final String WAKELOCK_PREFERENCE = "wakelockPref";
	public static final String SSL_PREFERENCE = "sslPref";
	public static final String TOOLBAR_PREFERENCE = "toolbarPref";

	public static final String LOGS_SETTINGS_CATEGORY = "logsSettingsCategory";
	public static final String ENABLELOGS_PREFERENCE = "enableLogs";
	public static final String SEND_LOGS_PREFERENCE = "sendLogsPreference";
	public static final String DELETE_LOGS_PREFERENCE = "deleteLogsPreference";
	public static final String SEND_PERIODIC_LOGS_PREFERENCE = "sendPeriodicLogs";

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int ENTER_IP = 1;
	private static final int EXIT = 2;
	private static final int DELETELOGS_DIALOG = 3;

	static final int PORT = 45170;
	static final String MULTICAST_GROUP = "239.192.39.238";
	/**
	 * Resolved once at class load; a numeric literal needs no lookup, and a failure surfaces as a
	 * RuntimeException from class initialisation.
	 */
	static final InetAddress GROUP_ADDRESS;

	/**
	 * First two bytes of the discovery request; 153 lies outside the signed byte range and must be
	 * cast, while 85 fits as is.
	 */
	static final int REQUEST_HEADER_1 = 153;
	static final int REQUEST_HEADER_2 = 85;

	/**
	 * Written by the Listener thread and read on the UI thread, so discoverKnxDevices replaces it
	 * with a synchronized list before each discovery.
	 */
	public static List<String> knxDevices;

	static {
		try {
			GROUP_ADDRESS = InetAddress.getByName(MULTICAST_GROUP);
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(WebAppOPTIMA.orientation);

		addPreferencesFromResource(R.xml.preferences);
		prefs = this.getPreferenceScreen().getSharedPreferences();
		this.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		
		backToLauncher = this.getPreferenceScreen().findPreference(
				BACK_PREFERENCE);
		prefcatlocal = (PreferenceCategory) this.getPreferenceScreen()
				.findPreference(LOCAL_PREFCAT);
		port = (EditTextPreference) this.getPreferenceScreen().findPreference(
				PORT_PREFERENCE);
		ip = this.getPreferenceScreen().findPreference(IP_PREFERENCE);
		wifipref = (WifiListPreference) this.getPreferenceScreen()
				.findPreference(WIFI_PREFERENCE);
		prefcatremote = (PreferenceCategory) this.getPreferenceScreen()
				.findPreference(REMOTE_PREFCAT);
		remotePreference = (CheckBoxPreference) this.getPreferenceScreen()
				.findPreference(REMOTE_PREFERENCE);
		remautoPreference = (CheckBoxPreference) this.getPreferenceScreen()
				.findPreference(REMAUTO_PREFERENCE);
		ssl = (CheckBoxPreference) this.getPreferenceScreen()
				.findPreference(SSL_PREFERENCE);

		remport = (EditTextPreference) this.getPreferenceScreen()
				.findPreference(REMPORT_PREF);
		remip = (EditTextPreference) this.getPreferenceScreen()
				.findPreference(REMIP_PREFERENCE);

		logsSettings_category = (PreferenceCategory)
				this.getPreferenceScreen().findPreference(LOGS_SETTINGS_CATEGORY);
		
		sendLogs_preference =
				this.getPreferenceScreen().findPreference(SEND_LOGS_PREFERENCE);
		deleteLogs_preference =
				this.getPreferenceScreen().findPreference(DELETE_LOGS_PREFERENCE);
		
		enableLogs_checkbox =  (CheckBoxPreference)
				this.getPreferenceScreen().findPreference(ENABLELOGS_PREFERENCE);
		
		sendPeriodicLogs_checkbox = 
				(CheckBoxPreference) this.getPreferenceScreen().findPreference(SEND_PERIODIC_LOGS_PREFERENCE);

		// Discovery and dialog run together: the Listener sends its request and collects replies
		// in the background while the dialog build below blocks for one second inside
		// discoverKnxDevices.
		ip.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Listener l=new Listener();
				// shutdown lets the one submitted Listener finish but accepts no further tasks, so
				// the pool ends once the Listener returns.
				ExecutorService executorService = Executors.newFixedThreadPool(5);
		        executorService.execute(l);
		        executorService.shutdown();
				showDialog(ENTER_IP);
				return true;
			}
		});
		backToLauncher
		.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The screen is left only if checkIP passes; otherwise checkIP has already shown a
				// toast and the user stays on the screen.
				if (checkIP()) {
					if (prefs.getBoolean(CACHE_PREFERENCE, false)) {
						showDialog(EXIT);
					}
					finish();
				}

				return true;
			}
		});
		
		sendLogs_preference
		.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				WebService.logger.log("click on send logs", "SETTINGS");
				AsyncSendLogEmail sendLogEmailTask = new AsyncSendLogEmail(OPTIMASettings.this, false);
				sendLogEmailTask.execute();
				return true;
			}
		});
		
		deleteLogs_preference
		.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				WebService.logger.log("click on delete logs", "SETTINGS");
				showDialog(DELETELOGS_DIALOG);
				return true;
			}
		});
		
		enableLogs_checkbox
		.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The checkbox has already toggled when this runs, so isChecked gives the new
				// state.
				if(enableLogs_checkbox.isChecked()) {
					WebService.logger.log("user enabled logging", "SETTINGS");
					logsSettings_category.addPreference(sendLogs_preference);
					logsSettings_category.addPreference(deleteLogs_preference);
					logsSettings_category.addPreference(sendPeriodicLogs_checkbox);
					// Re-enabling logs always resets periodic sending to off, so the user must opt
					// in again.
					sendPeriodicLogs_checkbox.setChecked(false);
				} else {
					WebService.logger.log("user disabled logging", "SETTINGS");
					logsSettings_category.removePreference(sendLogs_preference);
					logsSettings_category.removePreference(deleteLogs_preference);
					logsSettings_category.removePreference(sendPeriodicLogs_checkbox);
				}
				// Called after either branch, with the checkbox values already updated.
				PeriodicLoggingAlarm.firstSetup(OPTIMASettings.this);
				return true;
			}
		});
		
		sendPeriodicLogs_checkbox
		.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				WebService.logger.log("click on sending periodic logs setting", "SETTINGS");
				PeriodicLoggingAlarm.firstSetup(OPTIMASettings.this);
				return true;
			}
		});
		
		// Applies the same visibility at creation so the category matches the stored checkbox;
		// removed preferences stay in the fields and can be added back later.
		if(enableLogs_checkbox.isChecked()) {
			logsSettings_category.addPreference(sendLogs_preference);
			logsSettings_category.addPreference(deleteLogs_preference);
			logsSettings_category.addPreference(sendPeriodicLogs_checkbox);
		} else {
			logsSettings_category.removePreference(sendLogs_preference);
			logsSettings_category.removePreference(deleteLogs_preference);
			logsSettings_category.removePreference(sendPeriodicLogs_checkbox);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume; finish means the screen never stays in the
		// background and must be reopened.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		finish();
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Shows "N/D" after the label when no IP has been saved yet.
		String s = getString(R.string.ippref_current) + " "
				+ prefs.getString(IP_PREFERENCE, "N/D");
		ip.setSummary(s);

		prefs.registerOnSharedPreferenceChangeListener(this);
		checkEnablePreferences();

	}

	@Override
	public void onBackPressed() {
		if (checkIP()) {
			if (prefs.getBoolean(CACHE_PREFERENCE, false)) {
				showDialog(EXIT);
			}

			super.onBackPressed();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// All branches write through this one editor, committed once at the end.
		SharedPreferences.Editor edit = sharedPreferences.edit();

		// Any change to login, port, remote address or Wi-Fi marks the cache for deletion; the
		// flag is kept both in WebAppOPTIMA and as CACHE_PREFERENCE.
		if (key.equals(L_NAME_PREFERENCE) || key.equals(L_PASS_PREFERENCE)
				|| key.equals(PORT_PREFERENCE) || key.equals(REMIP_PREFERENCE)
				|| key.equals(REMPORT_PREF) || key.equals(WIFI_PREFERENCE)) {
			WebAppOPTIMA.deleteCache = true;
			edit.putBoolean(CACHE_PREFERENCE, WebAppOPTIMA.deleteCache);
		} else if (key.equals(IP_PREFERENCE)) {
			String s = getString(R.string.ippref_current) + " "
					+ sharedPreferences.getString(IP_PREFERENCE, "N/D");
			ip.setSummary(s);
			WebAppOPTIMA.deleteCache = true;
			edit.putBoolean(CACHE_PREFERENCE, WebAppOPTIMA.deleteCache);
		} else if (key.equals(SSL_PREFERENCE)) {
			// Only the two default ports are swapped: SSL on with "80" becomes "443", SSL off with
			// "443" becomes "80", and a custom port such as "8080" is left alone.
			if (sharedPreferences.getBoolean(SSL_PREFERENCE, true)
					&& sharedPreferences.getString(PORT_PREFERENCE, "443")
					.contentEquals("80")) {
				edit.putString(PORT_PREFERENCE, "443");
				port.setText("443");
			} else if (!sharedPreferences.getBoolean(SSL_PREFERENCE, true)
					&& sharedPreferences.getString(PORT_PREFERENCE, "443")
					.contentEquals("443")) {
				edit.putString(PORT_PREFERENCE, "80");
				port.setText("80");
			}

		} else if (key.equals(REMOTE_PREFERENCE)
				|| key.equals(REMAUTO_PREFERENCE)) {

			// Switching remote or automatic mode also changes which fields are enabled, so the
			// screen is refreshed at once.
			WebAppOPTIMA.deleteCache = true;
			edit.putBoolean(CACHE_PREFERENCE, WebAppOPTIMA.deleteCache);
			checkEnablePreferences();
		}

		// Committing changed keys fires this listener again; CACHE_PREFERENCE matches no branch,
		// while a rewritten port goes through the first branch.
		edit.commit();

	}
	@SuppressLint("InflateParams")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		SharedPreferences.Editor edit;

		// Dialogs opened with showDialog are created here once per id and reused for later calls,
		// so the device list is built on the first ENTER_IP only.
		switch (id) {

		case ENTER_IP:
			edit = prefs.edit();
			final View tv = LayoutInflater.from(this).inflate(
					R.layout.ip_address_dialog, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.ippref_devices)
					.setItems(discoverKnxDevices(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Tapping a found device fills the address field and saves the IP at
							// once, without waiting for OK.
							if (!knxDevices.isEmpty()) {
								String selectedDeviceAddress=knxDevices.get(item);
								EditText et = (EditText)tv.findViewById(R.id.ipaddress_edit);
								et.setText(selectedDeviceAddress);
							edit.putString(IP_PREFERENCE,
									selectedDeviceAddress);
							edit.commit();
							}
						}

					})
					.setView(tv)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							EditText et = (EditText) tv
									.findViewById(R.id.ipaddress_edit);

							// OK saves whatever the field holds, including a typed address or an
							// empty string.
							edit.putString(IP_PREFERENCE, et.getText()
									.toString());
							edit.commit();
						}
					})
							.setNegativeButton(android.R.string.cancel,
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case EXIT:
			// No buttons: it only informs the user while the screen closes.
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.cachepref_title)
			.setMessage(R.string.clearingcache).create();
			break;
			
		case DELETELOGS_DIALOG:
			WebService.logger.log("displaying delete-logs dialog", "SETTINGS");
			dialog = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.deleteLogsConfirm))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Toast text reports whether WebService.logger managed to delete the file.
					boolean success = WebService.logger.deleteLogFile();
					if (success) {
						Toast.makeText(getBaseContext(), getString(R.string.deleteLogs_success), Toast.LENGTH_SHORT)
						.show();
					} else {
						Toast.makeText(getBaseContext(), getString(R.string.deleteLogs_error), Toast.LENGTH_SHORT)
						.show();
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
			
		}

		return dialog;
	}

	@SuppressLint("NewApi")
	private boolean checkIP() {
		boolean ok = false;
		// Manual remote mode with no remote address fails, for example remote on, remote IP "" and
		// auto off.
		if (prefs.getBoolean(REMOTE_PREFERENCE, false)
				&& prefs.getString(REMIP_PREFERENCE, "").contentEquals("")
				&& !prefs.getBoolean(REMAUTO_PREFERENCE, false)) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.noremip), Toast.LENGTH_LONG).show();

		} else if (prefs.getBoolean(REMAUTO_PREFERENCE, false)
				&& (prefs.getString(REMIP_PREFERENCE, "").contentEquals("") || prefs
						.getString(IP_PREFERENCE, "").contentEquals(""))) {

			// Automatic switching needs both addresses; a blank local IP or a blank remote IP
			// fails.
			Toast.makeText(getApplicationContext(),
					getString(R.string.noremautoip), Toast.LENGTH_LONG).show();

		} else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR1
				&& prefs.getBoolean(REMAUTO_PREFERENCE, false)
				&& prefs.getString(WIFI_PREFERENCE, "none").contentEquals(
						"none")) {
			// On API levels below HONEYCOMB_MR1, automatic switching also needs a home Wi-Fi
			// network, stored as something other than "none".
			Toast.makeText(getApplicationContext(),
					getString(R.string.nohomenet), Toast.LENGTH_LONG).show();

		} else {
			ok = true;
		}
		return ok;
	}

	/**
	 * Manual remote disables the local address, port and SSL. Remote with automatic switching
	 * enables everything. Local only disables the remote fields. The categories then follow
	 * WebService.netType: Ethernet or no active network hides the remote category and the Wi-Fi
	 * list, mobile hides only the Wi-Fi list, any other type shows both.
	 */
	private void checkEnablePreferences() {

		// Manual remote and automatic remote differ only in the local address, port and SSL
		// fields.
		if (remotePreference.isChecked() && !remautoPreference.isChecked()) {
			remip.setEnabled(true);
			remport.setEnabled(true);
			remautoPreference.setEnabled(true);
			ip.setEnabled(false);
			port.setEnabled(false);
			ssl.setEnabled(false);

		} else if (remotePreference.isChecked()) {
			remip.setEnabled(true);
			remport.setEnabled(true);
			remautoPreference.setEnabled(true);
			ip.setEnabled(true);
			port.setEnabled(true);
			ssl.setEnabled(true);

		} else if (!remotePreference.isChecked()) {
			remip.setEnabled(false);
			remport.setEnabled(false);
			remautoPreference.setEnabled(false);
			ip.setEnabled(true);
			port.setEnabled(true);
			ssl.setEnabled(true);
		}

		// Category visibility depends only on WebService's network state, not on the checkboxes
		// above.
		if (WebService.netType == ConnectivityManager.TYPE_ETHERNET || !WebService.isNetworkActive) {
			this.getPreferenceScreen().removePreference(prefcatremote);
			prefcatlocal.removePreference(wifipref);
		} else if (WebService.netType == ConnectivityManager.TYPE_MOBILE) {
			this.getPreferenceScreen().addPreference(prefcatremote);
			prefcatlocal.removePreference(wifipref);
		} else {

			this.getPreferenceScreen().addPreference(prefcatremote);
			prefcatlocal.addPreference(wifipref);

		}
	}

	public static CharSequence[] discoverKnxDevices() {
		// A fresh list each time, so replies from an earlier discovery are dropped.
		knxDevices = Collections.synchronizedList(new ArrayList<String>());
		CharSequence deviceAddresses[] = null;
		try {
		    // Blocks the calling thread for one second so that replies can reach the list; only
		    // addresses added by then appear in the returned array.
		    Thread.sleep(1000);
		} catch(InterruptedException ex) {
		    ex.printStackTrace();
		}
		
		if (knxDevices != null) {
			Collections.sort(knxDevices, new Comparator<String>() {
				public int compare(String o1, String o2) {
					try {
						byte[] ba1 = InetAddress.getByName(o1).getAddress();
						byte[] ba2 = InetAddress.getByName(o2).getAddress();
						// general ordering: ipv4 before ipv6
						if (ba1.length < ba2.length){
							return -1;
						}
						if (ba1.length > ba2.length){
							return 1;
						}

						// we have 2 ips of the same type, so we have to compare each byte
						for (int i = 0; i < ba1.length; i++) {
							int b1 = unsignedByteToInt(ba1[i]);
							int b2 = unsignedByteToInt(ba2[i]);
							if (b1 == b2){
								continue;
							}
							if (b1 < b2){
								return -1;
							} else{
								return 1;
							}
						}
						return 0;
					} catch (UnknownHostException e) {
						// A string that cannot be parsed compares equal to every other address.
						e.printStackTrace();
					}
					return 0;
				}
			});

			// Returns an empty array when no device replied.
			deviceAddresses = new CharSequence[knxDevices.size()];

			deviceAddresses = knxDevices.toArray(deviceAddresses);

		} 
		return deviceAddresses;
	}

	private static int unsignedByteToInt(byte b) {
		// Masks off sign extension: byte -64 (0xC0) becomes 192.
		return (int) b & 0xFF;
	}

	public static void sendMessageToGroup(MulticastSocket multicastSocket)
			throws IOException {

		byte aByteRequest[] = new byte[10];

		aByteRequest[0] = (byte) REQUEST_HEADER_1;

		aByteRequest[1] = REQUEST_HEADER_2;

		// Bytes 2–7 stay zero, and the checksum fills bytes 8 and 9.
		aByteRequest[2] = (byte) 0;
		aByteRequest[3] = (byte) 0;
		aByteRequest[4] = (byte) 0;
		aByteRequest[5] = (byte) 0;
		aByteRequest[6] = (byte) 0;
		aByteRequest[7] = (byte) 0;

		// The checksum runs over all ten bytes while the last two are still zero, and only its two
		// low-order bytes are kept.
		byte crc[] = intToByteArray(CRCcalc.getCRC(aByteRequest));
		aByteRequest[8] = crc[2];
		aByteRequest[9] = crc[3];

		// Each call sends one datagram to the group address and discovery port.
		DatagramPacket packet = new DatagramPacket(aByteRequest, 0,
				aByteRequest.length);

		packet.setAddress(GROUP_ADDRESS);

		packet.setPort(PORT);

		multicastSocket.send(packet);
	}

	private static byte[] intToByteArray(int value) {
		byte[] b = new byte[4];
		// Big-endian split: 0x1234ABCD gives {0x12, 0x34, 0xAB, 0xCD}; shifting left first and
		// then right by 24 isolates each byte before the cast.
		b[0] = (byte) (value >> 24);
		b[1] = (byte) (value << 8 >> 24);
		b[2] = (byte) (value << 16 >> 24);
		b[3] = (byte) (value << 24 >> 24);
		return b;
	}

	public static class Listener implements Runnable {

		MulticastSocket multicastSocket;

		public Listener() {
			try {
				// Binds to the discovery port, so requests and replies use the same port; if setup
				// fails, the error is printed and the socket may be null or left out of the group.
				multicastSocket = new MulticastSocket(PORT);

				multicastSocket.joinGroup(GROUP_ADDRESS);
				// receive gives up after three seconds without a datagram.
				multicastSocket.setSoTimeout(3000);
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void run() {
			try {
				try {
					int responseLength = 16;

					// One request per run; everything after this is only collecting replies.
					sendMessageToGroup(multicastSocket);
					String ipAddress;
					byte[] payLoad;
					byte[] aByteResponse = new byte[responseLength];

					// The loop ends when receive throws, normally a SocketTimeoutException after
					// three quiet seconds, which the inner catch handles.
					while (!quit) {
						DatagramPacket packet = new DatagramPacket(
								aByteResponse, aByteResponse.length);
						// The buffer is reused; replies longer than 16 bytes are cut to fit it.
						multicastSocket.receive(packet);

						payLoad = new byte[packet.getLength()];

						System.arraycopy(packet.getData(), 0, payLoad, 0,
								payLoad.length);

						// the device address is carried in bytes 8..11, lowest octet first
						ipAddress = (packet.getData()[11] & 0xFF) + "."
								+ (packet.getData()[10] & 0xFF) + "."
								+ (packet.getData()[9] & 0xFF) + "."
								+ (packet.getData()[8] & 0xFF);

						if(packet.getLength() == 16 && knxDevices!=null && !knxDevices.contains(ipAddress)){
							knxDevices.add(ipAddress);
						}



					}
					// Reached only if the loop ends through the quit flag rather than an
					// exception.
					multicastSocket.leaveGroup(GROUP_ADDRESS);

				} catch (IOException e) {
					// A timeout or receive error still leaves the group; a failure there reaches
					// the outer catch.
					if (multicastSocket != null) {
						multicastSocket.leaveGroup(GROUP_ADDRESS);
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				// The socket is closed on every exit path, including errors.
				if (multicastSocket != null) {
					multicastSocket.close();
				}
			}
		}

	}
	
	

}
