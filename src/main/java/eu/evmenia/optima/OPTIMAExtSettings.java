/*
 * Runs the extended settings screen built from R.xml.extpreferences and keeps its controls
 * consistent with the stored preferences. onCreate looks up each preference by key, wires click
 * listeners for the IP picker, back navigation and the log tools, and shows or hides the log
 * controls. onResume registers the activity as a SharedPreferences listener and applies
 * checkEnablePreferences; onPause unregisters it and finishes. onSharedPreferenceChanged sets the
 * static WebAppOPTIMA.deleteCache flag and its stored copy cachePref when connection-related keys
 * change, and keeps the port matched to SSL. Leaving is gated by checkIP, and onCreateDialog
 * builds the device, cache and log-deletion dialogs by id.
 */
package eu.evmenia.optima;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import eu.evmenia.optima.OPTIMASettings.Listener;
import eu.evmenia.optima.logging.AsyncSendLogEmail;
import eu.evmenia.optima.logging.PeriodicLoggingAlarm;
import eu.evmenia.optima.views.WifiMultiListPreference;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OPTIMAExtSettings extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	/**
	 * Taken from the preference screen in onCreate; every read, write and listener registration in
	 * this class goes through it.
	 */
	private SharedPreferences prefs;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int ENTER_IP = 1;
	private static final int EXIT = 2;
	private static final int DELETELOGS_DIALOG = 3;
	/**
	 * Filled by findPreference in onCreate; the two category fields let checkEnablePreferences add
	 * or remove their children at run time.
	 */
	private Preference backToLauncher;
	private PreferenceCategory prefcatlocal;
	private PreferenceCategory prefcatremote;
	private EditTextPreference port;
	private Preference ip;
	private CheckBoxPreference ssl;
	private EditTextPreference remport;
	private EditTextPreference remip;
	private CheckBoxPreference remotePreference;
	private CheckBoxPreference remautoPreference;
	private WifiMultiListPreference multiwifipref;

	//controlli preferenze logs
	private PreferenceCategory logsSettings_category = null;
	/**
	 * Log controls; the three child preferences are attached to logsSettings_category only while
	 * enableLogs_checkbox is checked.
	 */
	private CheckBoxPreference enableLogs_checkbox = null;
	private Preference sendLogs_preference = null;
	private Preference deleteLogs_preference = null;
	private CheckBoxPreference sendPeriodicLogs_checkbox = null;

	/**
	 * Maps the two remote checkboxes to enabled states: remote on with auto off enables only
	 * remote address, port and auto, and disables the local ip, port and ssl; remote and auto both
	 * on enable everything; remote off disables the remote fields and the auto box while the local
	 * ones stay enabled.
	 */
	@SuppressWarnings("deprecation")
	private void checkEnablePreferences() {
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
		 
		// Remote settings appear only while a network is active and it is not Ethernet. On a
		// mobile network, the home network list is also hidden.
		if (WebService.netType != ConnectivityManager.TYPE_ETHERNET && WebService.isNetworkActive) { 
			if (WebService.netType == ConnectivityManager.TYPE_MOBILE) { 
				// Mobile network: show the remote settings, hide the home networks list
				this.getPreferenceScreen().addPreference(this.prefcatremote);
				this.prefcatlocal.removePreference(this.multiwifipref);				
			} else {
				// Other active network: show the remote settings and the home networks list
				this.getPreferenceScreen().addPreference(this.prefcatremote);
				this.prefcatlocal.addPreference(this.multiwifipref);
			}
		} else {
			this.getPreferenceScreen().removePreference(this.prefcatremote);
			this.prefcatlocal.removePreference(this.multiwifipref);			
		}
	}

	@SuppressWarnings({ "deprecation", "unused" })
    @Override 
	public void onCreate(Bundle savedInstanceState) {
		// Orientation and the preference XML are set up before any findPreference, and every
		// lookup must finish before the listeners below capture these fields.
		super.onCreate(savedInstanceState);					

		setRequestedOrientation(WebAppOPTIMA.orientation);
		addPreferencesFromResource(R.xml.extpreferences);

		prefs = getPreferenceScreen().getSharedPreferences();
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Find all the preferences
		this.backToLauncher = getPreferenceScreen().findPreference("backPref");
		this.prefcatlocal = (PreferenceCategory) getPreferenceScreen().findPreference("prefcatlocal");
		this.port = (EditTextPreference) getPreferenceScreen().findPreference("portPref");
		this.ip = getPreferenceScreen().findPreference("ipPref");
		this.multiwifipref = (WifiMultiListPreference) getPreferenceScreen().findPreference("multiwifiPref");
		this.prefcatremote= (PreferenceCategory) getPreferenceScreen().findPreference("prefcatremote");
		this.remotePreference = (CheckBoxPreference) getPreferenceScreen().findPreference("remotePref");
		this.remautoPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("remautoPref");
		this.ssl = (CheckBoxPreference) getPreferenceScreen().findPreference("sslPref");
		this.remport = (EditTextPreference) getPreferenceScreen().findPreference("remportPref");
		this.remip = (EditTextPreference) getPreferenceScreen().findPreference("remipPref");

		//logs settings controls
		logsSettings_category = (PreferenceCategory) getPreferenceScreen().findPreference("logsSettingsCategory");
		sendLogs_preference = getPreferenceScreen().findPreference("sendLogs");
		deleteLogs_preference = getPreferenceScreen().findPreference("deleteLogs");
		enableLogs_checkbox = (CheckBoxPreference) getPreferenceScreen().findPreference("enableLogs");
		sendPeriodicLogs_checkbox = (CheckBoxPreference) getPreferenceScreen().findPreference("sendPeriodicLogs");

		// IP address edit text listener (KNX devices dialog)
		this.ip.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Listener knxlistener = new Listener();
				// Each click runs the Listener on a new five-thread pool before the device dialog
				// opens; the pool ends once the Listener has.
				ExecutorService es = Executors.newFixedThreadPool(5);
				es.execute(knxlistener);
				es.shutdown();
				// showDialog calls onCreateDialog only the first time for this id; later clicks
				// reuse that dialog and the device list it was built with.
				showDialog(ENTER_IP);
				return true;
			}
		});

		// Back navigation listener (if cached resources then show dialog)
		this.backToLauncher.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The screen closes only when checkIP passes; with cachePref set, the EXIT dialog
				// is shown just before finish.
				if (checkIP()) {
					if (prefs.getBoolean("cachePref", false)) {
						showDialog(EXIT);
					}
					finish();
				}
				return true;
			}
		});

		//send logs listener
		sendLogs_preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				WebService.logger.log("click on send logs", "SETTINGS");
				AsyncSendLogEmail sendLog_task = new AsyncSendLogEmail(OPTIMAExtSettings.this, false); 			
				sendLog_task.execute();
				return true;
			}
		});

		//delete logs listener
		deleteLogs_preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				WebService.logger.log("click on delete logs", "SETTINGS");
				showDialog(DELETELOGS_DIALOG);
				return true;
			}
		});

		// logs enable checkbox listener
		enableLogs_checkbox.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// isChecked already holds the new value here, because a checkbox toggles before
				// its click listener runs.
				if (enableLogs_checkbox.isChecked()) {
					WebService.logger.log("user enabled logging", "SETTINGS");
					logsSettings_category.addPreference(sendLogs_preference);
					logsSettings_category.addPreference(deleteLogs_preference);
					logsSettings_category.addPreference(sendPeriodicLogs_checkbox);
					// Turning logging back on always resets periodic sending to unchecked.
					sendPeriodicLogs_checkbox.setChecked(false); //default value
				}
				else {
					WebService.logger.log("user disabled logging", "SETTINGS");
					logsSettings_category.removePreference(sendLogs_preference);
					logsSettings_category.removePreference(deleteLogs_preference);
					logsSettings_category.removePreference(sendPeriodicLogs_checkbox);
				}
				// Called after either branch, so every logging toggle goes through
				// PeriodicLoggingAlarm.firstSetup.
				PeriodicLoggingAlarm.firstSetup(OPTIMAExtSettings.this);
				
				return true;
			}
		});

		// send periodic logs checkbox listener
		sendPeriodicLogs_checkbox.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				WebService.logger.log("click on sending periodic logs setting", "SETTINGS");
				
				PeriodicLoggingAlarm.firstSetup(OPTIMAExtSettings.this);
				
				return true;
			}
		});
		
		//show/hide logs settings view
		if (enableLogs_checkbox.isChecked()) {
			logsSettings_category.addPreference(sendLogs_preference);
			logsSettings_category.addPreference(deleteLogs_preference);
			logsSettings_category.addPreference(sendPeriodicLogs_checkbox);
		}
		else {
			logsSettings_category.removePreference(sendLogs_preference);
			logsSettings_category.removePreference(deleteLogs_preference);
			logsSettings_category.removePreference(sendPeriodicLogs_checkbox);
		}
	}

	// Unregister the preference change listener and close the screen
	@Override
	protected void onPause() {
		super.onPause();        
		// The listener is removed before finish, so no change callbacks reach the activity after
		// it closes; finishing here means the screen does not stay open once it is paused.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		finish();
	}

	// Set up a listener whenever a key changes
	@SuppressWarnings("deprecation")         
	@Override
	protected void onResume() {
		super.onResume();
		
		// Shows the stored IP after the label, or N/D when none is saved.
		String summary = this.getString(R.string.ippref_current)+ " " +  prefs.getString("ipPref", "N/D");
		ip.setSummary(summary);
		
		prefs.registerOnSharedPreferenceChangeListener(this);
		// Run on every resume so enabled states and visible categories follow the current network
		// state in WebService.
		checkEnablePreferences();
	}

	// Allow back navigation only when the address settings are valid
	@Override
	public void onBackPressed() {
		if (checkIP()) {
			if (prefs.getBoolean("cachePref", false)) {
				showDialog(EXIT);
			}
			super.onBackPressed();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// One editor collects every write from this callback and is committed once at the end,
		// even when no branch wrote.
		SharedPreferences.Editor editor	= sharedPreferences.edit();
		if (key.equals("loginNamePref") ||
				key.equals("loginPassPref") ||
			    key.equals("portPref") ||
				key.equals("remipPref") ||
				key.equals("remportPref") ||
				key.equals("multiwifiPref") ||
				key.equals("topMenuVisibilityPref") ||
				key.equals("sideMenuVisibilityPref")) {
			// Any change to these connection or menu keys marks the cache for deletion and
			// persists that as cachePref, which the back handlers read to decide on the EXIT
			// dialog.
			WebAppOPTIMA.deleteCache = true;
			editor.putBoolean("cachePref", WebAppOPTIMA.deleteCache);			
		} else if (key.equals("ipPref")) {
			String summary = this.getString(R.string.ippref_current)+ " " + sharedPreferences.getString("ipPref", "N/D");
			// Writing ipPref from the device dialog lands here, so the summary tracks the new
			// address immediately.
			ip.setSummary(summary);
			WebAppOPTIMA.deleteCache = true;
			editor.putBoolean("cachePref", WebAppOPTIMA.deleteCache);					
		} else if (key.equals("sslPref")) {
			// Port follows SSL only for the default pair: turning SSL on with port 80 switches to
			// 443, turning it off with 443 switches to 80, and any other port stays as typed.
			// Example: portPref "80" and sslPref now true, so portPref becomes "443". port.setText
			// also persists the value, which brings this method back in under the portPref branch
			// and sets cachePref.
			if (sharedPreferences.getBoolean("sslPref", true) && sharedPreferences.getString("portPref", "443").contentEquals("80")) {
				editor.putString("portPref", "443");
				port.setText("443");
			} else if (!sharedPreferences.getBoolean("sslPref", true) && sharedPreferences.getString("portPref", "443").contentEquals("443")) {
				editor.putString("portPref", "80");
				port.setText("80");				
			}
		} else if (key.equals("remotePref") || key.equals("remautoPref")) {
			WebAppOPTIMA.deleteCache = true;
			editor.putBoolean("cachePref", WebAppOPTIMA.deleteCache);
			// Remote toggles change which address fields are usable, so enabled states are
			// recomputed.
			checkEnablePreferences();
		} 
		editor.commit();				
	}

	// Preference dialogs configurations: ENTER_IP (KNX devices list), EXIT (URL cache dialog), DELETELOGS (Confirm deletion dialog)
	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams") 
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case ENTER_IP:
			// The editor and the inflated view are captured by the click handlers below, so a
			// tapped device is written both into the text box and into ipPref.
			final Editor edit = prefs.edit();
			LayoutInflater factory = LayoutInflater.from(this);
			final View textBoxView = factory.inflate(R.layout.ip_address_dialog, null);

			return new AlertDialog.Builder(this).setTitle(R.string.ippref_devices)
					.setItems(OPTIMASettings.discoverKnxDevices(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							// With no devices stored, a tap changes nothing.
							if (!OPTIMASettings.knxDevices.isEmpty()) {
								final String knxip = OPTIMASettings.knxDevices.get(which);
								
								EditText ed = (EditText) textBoxView.findViewById(R.id.ipaddress_edit);
								ed.setText(knxip);
								
								edit.putString("ipPref", knxip);
								edit.commit();
							}
						}
					})
					.setView(textBoxView)
					// OK
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							EditText ed = (EditText) textBoxView.findViewById(R.id.ipaddress_edit);
							// OK stores whatever the text box holds, including an empty string;
							// the write triggers onSharedPreferenceChanged, which updates the
							// summary and cachePref.
							edit.putString("ipPref", ed.getText().toString());
							edit.commit();
						}
					})
					// Cancel
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					}).create();
		case EXIT:
			// The cache dialog has no buttons; it only shows the clearing message.
			return new AlertDialog.Builder(this).setTitle(R.string.cachepref_title)
					.setMessage(R.string.clearingcache).create();
		case DELETELOGS_DIALOG:
			WebService.logger.log("displaying delete-logs dialog", "SETTINGS");
			return new AlertDialog.Builder(this)
						.setMessage(getString(R.string.deleteLogsConfirm))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// deleteLogFile reports success as a boolean, which picks the
								// success or error toast.
								boolean deleted = WebService.logger.deleteLogFile();

								if (deleted) Toast.makeText(getBaseContext(), getString(R.string.deleteLogs_success), Toast.LENGTH_SHORT).show();
								else Toast.makeText(getBaseContext(), getString(R.string.deleteLogs_error), Toast.LENGTH_SHORT).show();
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {}
						}).create();
		}		
		// Any other id gets no dialog.
		return null;
	}


	@SuppressLint("NewApi")
	private boolean checkIP() {
		// Stays false unless a branch below explicitly passes, so each failing branch both shows
		// its toast and blocks navigation. Example: remotePref true, remipPref empty, remautoPref
		// false, so the first branch shows noremip and the method returns false.
		boolean checkPassed = false;

		if (prefs.getBoolean("remotePref", false) && prefs.getString("remipPref", "").contentEquals("") && !prefs.getBoolean("remautoPref", false)) {
			Toast.makeText(getApplicationContext(), getString(R.string.noremip), Toast.LENGTH_LONG).show();
		} else if (prefs.getBoolean("remautoPref", false) && (prefs.getString("remipPref", "").contentEquals("")||prefs.getString("ipPref", "").contentEquals(""))) {
			Toast.makeText(getApplicationContext(), getString(R.string.noremautoip), Toast.LENGTH_LONG).show();
		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			// Fails when auto mode is on and the stored home-network set is empty.
			if (prefs.getBoolean("remautoPref", false) && prefs.getStringSet("multiwifiPref", new HashSet<String>(Arrays.asList(getResources().getStringArray(R.array.empty_array)))).isEmpty()) {
				Toast.makeText(getApplicationContext(), getString(R.string.nohomenet), Toast.LENGTH_LONG).show();					
			} else {
				checkPassed = true;		
			}
		}  else {
			checkPassed = true;		
		}
		
		return checkPassed;			
	}
}
