/*
 * Hosts the app's settings screens, inflated from one preferences XML resource, keeps a handle to
 * each entry and wires their clicks to helper listener classes that are constructed with this
 * activity. onResume registers for preference changes and WIFI scan-result broadcasts and starts
 * and binds the web view service. onPause undoes each of those. If a connection-affecting setting
 * changed while the service was bound, onPause first clears the web view's cache and reloads it.
 * Dialogs are built from integer ids and shown through a package-visible static entry point. The
 * WIFI network dialog is reached through a permission result, then a location-service check, then
 * a scan whose results arrive through the registered receiver.
 */
package eu.evmenia.optima.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import eu.evmenia.optima.R;
import eu.evmenia.optima.connection.ConnectionMode;
import eu.evmenia.optima.connection.ConnectionModeResolver;
import eu.evmenia.optima.logging.AppLog;
import eu.evmenia.optima.logging.PeriodicLoggingAlarm;
import eu.evmenia.optima.service.WebViewController;
import eu.evmenia.optima.service.WebViewService;

import java.util.List;

/**
 * Serves as its own preference-change listener and as the SettingsListener whose server list
 * callback is moved onto the UI thread. The package-private fields (sharedPreferences,
 * pendingDialog, wifiScanDialog, webViewBinder and the dialog ids) can be reached by other classes
 * in this package, unlike the private preference handles.
 */
public class SettingActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener, SettingsListener {
	private static final String TAG = "SETTINGS";
	
	/**
	 * Set in onCreate and used by every later method; change notifications from this store are
	 * what onSharedPreferenceChanged receives.
	 */
	SharedPreferences sharedPreferences = null;
	
	/**
	 * Set by onSharedPreferenceChanged when a connection-affecting key changes and read in
	 * onPause. No method here sets it back to false, so once set it stays true for the life of
	 * this activity instance.
	 */
	private boolean reloadOnClose = false;
	
	/**
	 * Ids that select a case in buildDialog; any value other than 1 to 5 yields no dialog. Ids 2
	 * and 3 are private because only checkLocationAndScan and startWifiScan use them.
	 */
	static final int DIALOG_LOCAL_SERVER_ADDRESS_DIALOG = 1;
	private static final int DIALOG_REMOTE_HOME_WIFI_NETWORK_DIALOG = 2;
	private static final int DIALOG_ENABLE_LOCATION_SERVICE_DIALOG = 3;
	static final int DIALOG_CHANGE_PASSWORD_DIALOG = 4;
	static final int DIALOG_DELETE_LOGS_DIALOG = 5;
	Dialog pendingDialog = null;
	/**
	 * Holds the dialog last shown by startWifiScan, or null if buildDialog produced none; it is
	 * not cleared here when that dialog closes.
	 */
	Dialog wifiScanDialog = null;
	
	/**
	 * Request code matched in onRequestPermissionsResult; only a result with this code and a
	 * granted first entry goes on to the location check.
	 */
	static final int REQUEST_FINE_LOCATION_PERMISSION = 1;
	
	/**
	 * Registered in onResume and unregistered in onPause, so scan results are delivered to it only
	 * while this screen is in the foreground.
	 */
	private BroadcastReceiver wifiScanReceiver = new WifiScanReceiver(this);
	
	/**
	 * onResume binds the service only while this is null, and onPause tests it before reloading
	 * and before unbinding.
	 */
	WebViewController webViewBinder = null;
	private ServiceConnection webViewConnection = new WebViewConnection(this);
	
	private PreferenceScreen accessScreen = null;
	private PreferenceScreen customizationScreen = null;
	private PreferenceScreen advancedScreen = null;
	private PreferenceScreen loggingScreen = null;
	private PreferenceScreen appAutostartScreen = null;
	private PreferenceScreen informationScreen = null;
	
	private PreferenceCategory localCategory = null;
	private PreferenceCategory remoteCategory = null;
	private PreferenceCategory authenticationCategory = null;
	private PreferenceCategory variousCategory = null;
	private PreferenceCategory webContentCategory = null;
	private PreferenceCategory toolbarCategory = null;
	private PreferenceCategory appInfoCategory = null;
	private PreferenceCategory contactSupportCategory = null;
	
	private Preference ipPreference = null;
	private Preference wifiPreference = null;
	private Preference passPreference = null;
	private Preference sendLogsPreference = null;
	private Preference deleteLogsPreference = null;
	private Preference deleteCachePreference = null;
	private Preference appVersionPreference = null;
	private Preference copyrightPreference = null;
	private Preference privacyPolicyPreference = null;
	private Preference homepageSupportPreference = null;
	private Preference emailSupportPreference = null;
	private Preference telephoneSupportPreference = null;
	private Preference backPreference = null;
	
	private CheckBoxPreference sslPreference = null;
	private CheckBoxPreference remotePreference = null;
	private CheckBoxPreference remoteSslPreference = null;
	private CheckBoxPreference autoReconnectPreference = null;
	private CheckBoxPreference insecureSslPreference = null;
	private CheckBoxPreference topMenuVisibilityPreference = null;
	private CheckBoxPreference sideMenuVisibilityPreference = null;
	private CheckBoxPreference toolbarHomePreference = null;
	private CheckBoxPreference toolbarFavoritesPreference = null;
	private CheckBoxPreference toolbarRestartAppPreference = null;
	private CheckBoxPreference toolbarReloadPreference = null;
	private CheckBoxPreference toolbarSettingsPreference = null;
	private CheckBoxPreference enableLogsPreference = null;
	private CheckBoxPreference sendPeriodicLogsPreference = null;
	private CheckBoxPreference autostartPreference = null;
	private CheckBoxPreference wakelockPreference = null;
	
	private EditTextPreference portPreference = null;
	private EditTextPreference remipPreference = null;
	private EditTextPreference remportPreference = null;
	private EditTextPreference loginNamePreference = null;
	private EditTextPreference loginPassPreference = null;
	private EditTextPreference appAutostartDelayPreference = null;
	private EditTextPreference hidePreference = null;
	
	private ListPreference appAutostartListPreference = null;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Inflation must come before every findPreference call below, because the lookups search
		// the hierarchy it builds. Each cast assumes the key maps to that preference type in the
		// XML, and a key that is not found leaves its field null.
		addPreferencesFromResource(R.xml.preferences);
		accessScreen = (PreferenceScreen) findPreference("accessPreferenceScreen");
        customizationScreen = (PreferenceScreen) findPreference("customizationPreferenceScreen");
        advancedScreen = (PreferenceScreen) findPreference("advancedPreferenceScreen");
        loggingScreen = (PreferenceScreen) findPreference("loggingPreferenceScreen");
        appAutostartScreen = (PreferenceScreen) findPreference("appAutostartPreferenceScreen");
        informationScreen = (PreferenceScreen) findPreference("informationPreferenceScreen");
		localCategory = (PreferenceCategory) findPreference("knxLocalPreferenceCategory");
		remoteCategory = (PreferenceCategory) findPreference("knxRemotePreferenceCategory");
		authenticationCategory = (PreferenceCategory) findPreference("authenticationPreferenceCategory");
		variousCategory = (PreferenceCategory) findPreference("variousPreferenceCategory");
		webContentCategory = (PreferenceCategory) findPreference("webContentCustomizationPreferenceCategory");
		toolbarCategory = (PreferenceCategory) findPreference("toolbarCustomizationPreferenceCategory");
		appInfoCategory = (PreferenceCategory) findPreference("appInfoPreferenceCategory");
		contactSupportCategory = (PreferenceCategory) findPreference("contactSupportPreferenceCategory");
		ipPreference = findPreference("ipPref");
		wifiPreference = findPreference("wifiPref");
		passPreference = findPreference("passPref");
		sendLogsPreference = findPreference("sendLogsPreference");
		deleteLogsPreference = findPreference("deleteLogsPreference");
		deleteCachePreference = findPreference("deleteCachePreference");
		appVersionPreference = findPreference("appVersionPreference");
		copyrightPreference = findPreference("copyrightPreference");
		privacyPolicyPreference = findPreference("privacyPolicyPreference");
		homepageSupportPreference = findPreference("homepageSupportPreference");
		emailSupportPreference = findPreference("emailSupportPreference");
		telephoneSupportPreference = findPreference("telephoneSupportPreference");
		backPreference = findPreference("backPreference");
		sslPreference = (CheckBoxPreference) findPreference("sslPref");
		remotePreference = (CheckBoxPreference) findPreference("remotePref");
		remoteSslPreference = (CheckBoxPreference) findPreference("remoteSSLCheckBoxPreference");
		autoReconnectPreference =(CheckBoxPreference) findPreference("autoReconnectPref");
		insecureSslPreference =(CheckBoxPreference) findPreference("insecureSSLPref");
		topMenuVisibilityPreference = (CheckBoxPreference) findPreference("topMenuVisibilityPref");
		sideMenuVisibilityPreference = (CheckBoxPreference) findPreference("sideMenuVisibilityPref");
		toolbarHomePreference = (CheckBoxPreference) findPreference("showToolbarHomeCheckBoxPreference");
		toolbarFavoritesPreference = (CheckBoxPreference) findPreference("showToolbarFavoritesCheckBoxPreference");
		toolbarRestartAppPreference = (CheckBoxPreference) findPreference("showToolbarRestartAppCheckBoxPreference");
		toolbarReloadPreference = (CheckBoxPreference) findPreference("showToolbarReloadCheckBoxPreference");
		toolbarSettingsPreference = (CheckBoxPreference) findPreference("showToolbarSettingsCheckBoxPreference");
		enableLogsPreference = (CheckBoxPreference) findPreference("enableLogs");
		sendPeriodicLogsPreference = (CheckBoxPreference) findPreference("sendPeriodicLogs");
		autostartPreference = (CheckBoxPreference) findPreference("autostartPref");
		wakelockPreference = (CheckBoxPreference) findPreference("wakelockPref");
		portPreference = (EditTextPreference) findPreference("portPref");
		remipPreference = (EditTextPreference) findPreference("remipPref");
		remportPreference = (EditTextPreference) findPreference("remportPref");
		loginNamePreference = (EditTextPreference) findPreference("loginNamePref");
		loginPassPreference = (EditTextPreference) findPreference("loginPassPref");
		appAutostartDelayPreference = (EditTextPreference) findPreference("appAutostartDelayEditTextPreference");
		hidePreference = (EditTextPreference) findPreference("hidePref");
		appAutostartListPreference = (ListPreference) findPreference("appAutostartListPreference");
    }

	@Override
    protected void onResume() {
    	super.onResume();
    	AppLog.log(TAG, "opening settings");
    	// Changes are only heard between onResume and onPause, so reloadOnClose reflects only
    	// edits made while this screen is showing.
    	sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    	registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    	// startService runs before bindService, so the service stays started after onPause
    	// unbinds; a started service does not stop when its last client unbinds.
    	if (webViewBinder == null) {
    		AppLog.log(TAG, "connecting WebView service");
			Intent intent = new Intent(this, WebViewService.class);
			startService(intent);
			bindService(intent, webViewConnection, Context.BIND_AUTO_CREATE);
    	}
    	
    	// Listeners are attached again on every resume, each receiving this activity so it can
    	// call back into it.
    	ipPreference.setOnPreferenceClickListener(new IpPreferenceClickListener(this));
    	// Summaries are refreshed on resume because changes made while paused never reach the
    	// change listener.
    	updateIpSummary();
    	updateRemipSummary();
    	wifiPreference.setOnPreferenceClickListener(new WifiPreferenceClickListener(this));
    	passPreference.setOnPreferenceClickListener(new PassPreferenceClickListener(this));
    	sendLogsPreference.setOnPreferenceClickListener(new SendLogsClickListener(this));
    	sendPeriodicLogsPreference.setOnPreferenceClickListener(new SendPeriodicLogsClickListener(this));
    	deleteLogsPreference.setOnPreferenceClickListener(new DeleteLogsPreferenceClickListener(this));
    	updateAutostartDelayState();
    	deleteCachePreference.setOnPreferenceClickListener(new DeleteCachePreferenceClickListener(this));
    	// Both values start as sentinels. If the package lookup throws, or the name is null, the
    	// summary keeps whatever the XML gave it. Example: name "2.1" and code 34 give the summary
    	// "2.1 - 34".
    	String versionName = null;
    	int versionCode = -1;
    	try {
    	    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    	    versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    	}
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	    if (versionName != null && versionCode != -1) {
	    	appVersionPreference.setSummary(versionName + " - " + versionCode);
	    }
	    privacyPolicyPreference.setOnPreferenceClickListener(new PrivacyPolicyClickListener(this));
	    homepageSupportPreference.setOnPreferenceClickListener(new HomepageSupportClickListener(this));
	    backPreference.setOnPreferenceClickListener(new BackPreferenceClickListener(this));
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
		AppLog.log(TAG, "closing settings");
    	// Before the service is bound the flag stays set, and the reload follows on a later close.
    	if (reloadOnClose && webViewBinder != null) {
    		AppLog.log(TAG, "closing, clearing cache and reloading content");
    		webViewBinder.service.clearCache();
    		webViewBinder.service.reload();
    	}
    	// Every registration made in onResume is undone here. unregisterReceiver throws
    	// IllegalArgumentException for a receiver that is not registered, so each pause must
    	// follow a resume that registered it.
    	sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    	unregisterReceiver(wifiScanReceiver);
    	if (webViewBinder != null) {
				AppLog.log(TAG, "disconnecting WebView service");
    		unbindService(webViewConnection);
    		// unbindService does not deliver onServiceDisconnected, so the connection's teardown
    		// is run by hand here. The next onResume binds again only if webViewBinder is null by
    		// then.
    		webViewConnection.onServiceDisconnected(null);
    	}
    }

	/**
	 * runOnUiThread runs the updater at once when already on the UI thread and otherwise queues it
	 * there, so the view changes always happen on the UI thread. The method is final, so a
	 * subclass cannot skip that step.
	 */
	@Override
	public final void onServerListChanged(List<String> list) {
		runOnUiThread(new ServerListUiUpdater(this, list));
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		AppLog.log(TAG, "setting changed: " + key);
		if (key.contentEquals("ipPref")) {
			updateIpSummary();
		}
		else if (key.contentEquals("remipPref")) {
			updateRemipSummary();
		}
		else if (key.contentEquals("enableLogs")) {
			// Runs on every toggle of the logging switch, whether it was turned on or off.
			PeriodicLoggingAlarm.firstSetup(this);
		}
		else if (key.contentEquals("appAutostartListPreference")) {
			updateAutostartDelayState();
		}
		
		// Example: with mode LOCAL, a change to portPref sets the flag. A change to remportPref
		// matches neither the local set nor the common set, so the flag is left as it was.
		ConnectionMode mode = ConnectionModeResolver.resolve(this);
		// Make sure the correct preference was changed.
		boolean localPreferenceChanged = (mode == ConnectionMode.LOCAL &&
			(key.contentEquals("ipPref") || key.contentEquals("portPref") || key.contentEquals("sslPref")));
		boolean remotePreferenceChanged = (mode == ConnectionMode.REMOTE &&
			(key.contentEquals("remipPref") || key.contentEquals("remportPref") || key.contentEquals("remoteSSLCheckBoxPreference")));
		boolean commonPreferenceChanged = (key.contentEquals("loginNamePref") || key.contentEquals("loginPassPref") ||
			key.contentEquals("remotePref") || key.contentEquals("wifiPref") || key.contentEquals("autoReconnectPref") ||
			key.contentEquals("topMenuVisibilityPref") || key.contentEquals("sideMenuVisibilityPref") || key.contentEquals("insecureSSLPref"));
		if (localPreferenceChanged || remotePreferenceChanged || commonPreferenceChanged) {
			AppLog.log(TAG, "setting flag to reload content on close");
			reloadOnClose = true;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Any other outcome still opens the WIFI dialog and tries a scan, only without the
		// location check. This covers a denial, an empty result from an interrupted prompt, or a
		// different request code.
		if (requestCode == REQUEST_FINE_LOCATION_PERMISSION && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			checkLocationAndScan();
		}
		else {
			startWifiScan();
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);
		if (preference instanceof PreferenceScreen) {
			PreferenceScreen clickedScreen = (PreferenceScreen) preference;
			Dialog dialog = clickedScreen.getDialog();
			if (dialog != null) {
				// Add "Back" action to dialog.
		        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
		            dialog.getActionBar().setDisplayHomeAsUpEnabled(true);
		        }
		        
		        // Catch clicks on the home button (or rather, on the layout that contains it).
		        ScreenDialogHomeClickListener listener = new ScreenDialogHomeClickListener(this, dialog);
		        // Which view gets the listener depends on how the platform laid out the home
		        // button. If the button's parent is a FrameLayout and that frame's parent is a
		        // LinearLayout, the LinearLayout gets the listener, so taps anywhere in the up
		        // area count. With any other grandparent the FrameLayout gets it. With a parent
		        // that is not a FrameLayout, the button itself gets it.
		        View button = dialog.findViewById(android.R.id.home);
		        if (button != null) {
		        	ViewParent buttonParent = button.getParent();
		        	if (buttonParent instanceof FrameLayout) {
		        		ViewGroup containerLayout = (ViewGroup) buttonParent.getParent();
		        		if (containerLayout instanceof LinearLayout) {
		        			containerLayout.setOnClickListener(listener);
		        		}
		        		else {
		        			((FrameLayout) buttonParent).setOnClickListener(listener);
		        		}
		        	}
		        	else {
		        		button.setOnClickListener(listener);
		        	}
		        }
				// No home view found: fall back to the second child of the action bar.
		        else {
		        	button = findActionBarChild(dialog);
		        	if (button != null) {
		        		button.setOnClickListener(listener);
		        	}
		        }
			}
		}

		return false;
	}
	
	/**
	 * Looks up the platform action bar by its id name in the android package and returns its child
	 * at index 1. getIdentifier returns 0 for an unknown name, findViewById then gives null, and
	 * the following call throws; that is caught here, so the caller gets null. getChildAt returns
	 * null when there is no second child. In both cases the caller attaches nothing.
	 */
	private View findActionBarChild(Dialog dialog) {
		View button = null;
		try {
			ViewGroup decorView = (ViewGroup) dialog.getWindow().getDecorView();
			int actionBarId = getResources().getIdentifier("action_bar", "id", "android");
			ViewGroup actionBarLayout = (ViewGroup) decorView.findViewById(actionBarId);
			button = actionBarLayout.getChildAt(1);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return button;
	}
	
	/**
	 * Static entry point through which other classes in this package can open a dialog by id
	 * without reaching the private displayDialog. It returns the shown dialog, or null for an
	 * unknown id.
	 */
	static Dialog showSettingsDialog(SettingActivity activity, int dialogId) {
		return activity.displayDialog(dialogId);
	}

    /**
     * An unknown id gives null, nothing is shown, and the caller receives that null.
     */
    private Dialog displayDialog(int dialogId) {
    	Dialog dialog = buildDialog(dialogId);
    	if (dialog != null) {
			dialog.show();
    	}
    	return dialog;
    }

	/**
	 * Each case configures one builder and creates, but does not show, a single dialog. Cancel
	 * sits on the neutral button and OK on the positive one. Each listener receives this activity,
	 * and where the dialog has input fields, the save listener also receives those EditText
	 * fields.
	 */
	private Dialog buildDialog(int dialogId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
		Dialog dialog = null;
		
		LayoutInflater inflater;
		
		switch (dialogId) {
		
			// Sets the local OPTIMA server address to use to access the KNX network locally.
			case DIALOG_LOCAL_SERVER_ADDRESS_DIALOG:
				AppLog.log(TAG, "local server address dialog");
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with a null root because the AlertDialog supplies the parent later. As
				// a result, layout parameters on the layout's root element are not applied.
				View localServerAddressDialogView = inflater.inflate(R.layout.local_server_address_dialog, null);
				final EditText localServerAddressEditText = (EditText) localServerAddressDialogView.findViewById(R.id.localServerAddressEditText);
				// Prefilled with the stored address; an unset key gives an empty field.
				final String currentIp = sharedPreferences.getString("ipPref", "");
				localServerAddressEditText.setText(currentIp);
				builder.setView(localServerAddressDialogView);
				builder.setTitle(R.string.localServerAddressPreferenceTitle);
				builder.setNeutralButton(android.R.string.cancel, new CancelAddressDialogListener(this));
				builder.setPositiveButton(android.R.string.ok, new SaveAddressDialogListener(this, localServerAddressEditText));
				dialog = builder.create();
				break;
				
			// Sets the name of the home WIFI network.
			case DIALOG_REMOTE_HOME_WIFI_NETWORK_DIALOG:
				AppLog.log(TAG, "remote home WIFI network dialog");
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View remoteHomeWifiNetworkDialogView = inflater.inflate(R.layout.remote_home_wifi_network_dialog, null);
				final EditText remoteHomeWifiNetworkEditText = (EditText) remoteHomeWifiNetworkDialogView.findViewById(R.id.remoteHomeWifiNetworkEditText);
				final String currentWifiNetwork = sharedPreferences.getString("wifiPref", "");
				remoteHomeWifiNetworkEditText.setText(currentWifiNetwork);
				// When WIFI is off or the manager is missing, the progress indicator is hidden and
				// the no-networks text is shown at once, matching startWifiScan, which starts no
				// scan in that state. With WIFI on, both views keep their state from the layout.
				// Exceptions leave the views as inflated.
				try {
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					if (wifiManager != null && wifiManager.isWifiEnabled()) {
					}
					else {
						View progressBar = remoteHomeWifiNetworkDialogView.findViewById(R.id.remoteHomeWifiNetworkProgressBar);
						progressBar.setVisibility(View.GONE);
						View textView = remoteHomeWifiNetworkDialogView.findViewById(R.id.remoteHomeWifiNetworkNoNetworksFoundTextView);
						textView.setVisibility(View.VISIBLE);
					}
				}
				catch (Exception e) {
				}
				builder.setView(remoteHomeWifiNetworkDialogView);
				builder.setTitle(R.string.remoteHomeWifiNetworkPreferenceTitle);
				builder.setNeutralButton(android.R.string.cancel, new CancelWifiDialogListener(this));
				builder.setPositiveButton(android.R.string.ok, new SaveWifiDialogListener(this, remoteHomeWifiNetworkEditText));
				dialog = builder.create();
				break;
				
			// Asks the user to enable the location service, which is needed to scan for WIFI networks.
			case DIALOG_ENABLE_LOCATION_SERVICE_DIALOG:
				AppLog.log(TAG, "enable location service dialog");
				builder.setTitle(R.string.remoteHomeWifiNetworkPreferenceTitle);
				builder.setMessage(R.string.enableLocationServiceMessage);
				builder.setNeutralButton(android.R.string.cancel, new CancelLocationDialogListener(this));
				builder.setPositiveButton(android.R.string.ok, new EnableLocationDialogListener(this));
				dialog = builder.create();
				break;
	
			// Dialog to change login password.
			case DIALOG_CHANGE_PASSWORD_DIALOG:
				AppLog.log(TAG, "change password dialog");
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View changePasswordDialogView = inflater.inflate(R.layout.change_password_dialog, null);
				// No title is set on this dialog, unlike the others. All three fields are passed
				// together to the save listener.
				final EditText changePasswordCurrentEditText = (EditText) changePasswordDialogView.findViewById(R.id.changePasswordCurrentEditText);
				final EditText changePasswordNewEditText = (EditText) changePasswordDialogView.findViewById(R.id.changePasswordNewEditText);
				final EditText changePasswordRepeatEditText = (EditText) changePasswordDialogView.findViewById(R.id.changePasswordRepeatEditText);
				builder.setView(changePasswordDialogView);
				builder.setNeutralButton(android.R.string.cancel, new CancelPasswordDialogListener(this));
				builder.setPositiveButton(android.R.string.ok, new SavePasswordDialogListener(this,
					changePasswordCurrentEditText, changePasswordNewEditText, changePasswordRepeatEditText));
				dialog = builder.create();
				break;
			
			case DIALOG_DELETE_LOGS_DIALOG:
				AppLog.log(TAG, "delete logs dialog");
				builder.setTitle(R.string.deleteLogsDialogTitle);
				builder.setMessage(R.string.deleteLogsDialogMessage);
				builder.setNeutralButton(android.R.string.cancel, new CancelDeleteLogsDialogListener(this));
				builder.setPositiveButton(android.R.string.ok, new ConfirmDeleteLogsDialogListener(this));
				dialog = builder.create();
				break;
				
			// Any unknown id leaves dialog null, which displayDialog then skips.
			default:
				break;
		}
		
		return dialog;
	}
	
	
	private void updateIpSummary() {
		String value = sharedPreferences.getString("ipPref", "");
		String localServerAddressSummary = getString(R.string.localServerAddressPreferenceSummaryPrefix) + " " + value;
		ipPreference.setSummary(localServerAddressSummary);
	}

	
	/**
	 * Same pattern as updateIpSummary, for the remote address key and the remote prefix.
	 */
	private void updateRemipSummary() {
		String value = sharedPreferences.getString("remipPref", "");
		String remoteServerAddressSummary = getString(R.string.remoteServerAddressPreferenceSummaryPrefix) + " " + value;
		remipPreference.setSummary(remoteServerAddressSummary);
	}

	
	/**
	 * On Android 6.0 and later, displays a dialog prompting the user to enable the location service
	 * if it is disabled; otherwise shows the WIFI network dialog and scans for WIFI networks.
	 */
	final void checkLocationAndScan() {
		// Stays false when the query fails, so on API 23 and later a failed lookup shows the
		// enable-location prompt. Location counts as on when the GPS or the network provider is.
		boolean isLocationServiceEnabled = false;
		try {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			isLocationServiceEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch (Exception e) {
		}
		// Below API 23 the location state is ignored and the scan path runs directly, even when
		// location is off.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isLocationServiceEnabled) {
			displayDialog(DIALOG_ENABLE_LOCATION_SERVICE_DIALOG);
		}
		else {
			startWifiScan();
		}
	}
	
	
	/**
	 * Shows and keeps the WIFI dialog first, then asks for a scan. The scan runs asynchronously,
	 * and its results arrive as a broadcast to wifiScanReceiver, which is registered only while
	 * resumed. With WIFI off no scan starts, and the dialog already shows its no-networks text
	 * from buildDialog.
	 */
	final void startWifiScan() {
		wifiScanDialog = displayDialog(DIALOG_REMOTE_HOME_WIFI_NETWORK_DIALOG);
		try {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null && wifiManager.isWifiEnabled()) {
				AppLog.log(TAG, "WIFI network scan started");
				wifiManager.startScan();
			}
		}
		catch (Exception e) {
		}		
	}
	
	/**
	 * Enables the text field to enter the application autostart delay based on the autostart list preference value.
	 */
	private void updateAutostartDelayState() {
		// Only the exact disabled value turns the delay field off; every other entry enables it.
		// This runs on resume and on each change of the list value, so the field follows the
		// choice at once.
		String appAutostartValue = appAutostartListPreference.getValue();
		if (appAutostartValue.contentEquals(getString(R.string.appAutostartPreferenceValueDisabled))) {
			appAutostartDelayPreference.setEnabled(false);
		}
		else {
			appAutostartDelayPreference.setEnabled(true);
		}
	}
}
