/*
 * Hosts the app's WebView, which comes from a bound WebViewService, under a toolbar of five
 * optional buttons. It also runs an auto-hide thread driven by the time of the last user
 * interaction. The static serviceOnly flag is false while an activity instance exists and true
 * otherwise, so other code can tell whether the UI is present. onResume does its setup only when
 * no permission is missing, and otherwise asks for the permission. It then starts the auto-hide
 * thread, wires and shows the toolbar, and starts and binds the service; onPause undoes the thread
 * and the binding. The options menu opens settings, behind a password dialog when one is
 * configured, or an information dialog.
 */
package eu.evmenia.optima;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.evmenia.optima.connection.ConnectionModeResolver;
import eu.evmenia.optima.logging.AppLog;
import eu.evmenia.optima.service.WebViewController;
import eu.evmenia.optima.service.WebViewService;
import eu.evmenia.optima.settings.SettingActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
{
  /**
   * True until onCreate runs and again after onDestroy; onResume also sets it to false.
   */
  private static boolean      serviceOnly        = true;
  /**
   * Set in onCreate and cleared in onDestroy, so getInstance returns null when no activity exists.
   */
  private static MainActivity instance           = null;

  SharedPreferences           preferences        = null;

  /**
   * Milliseconds timestamp, refreshed on every user interaction and on each full resume.
   */
  long                        lastInteractionTime  = System.currentTimeMillis();
  /**
   * At most one auto-hide thread is kept: stopAutoHide interrupts and joins the current one before
   * a new one is started.
   */
  Thread                      autoHideThread       = null;

  /**
   * Whether this is null decides whether onResume binds the service and whether onPause unbinds
   * it.
   */
  WebViewController           webViewBinder      = null;
  WebView                     webView            = null;

  RelativeLayout              rootLayout         = null;
  private ProgressBar         progressBar        = null;

  private LinearLayout        toolbarLayout            = null;
  private LinearLayout        toolbarHomeLayout        = null;
        ImageView             toolbarHomeIcon          = null;
        TextView              toolbarHomeLabel         = null;
  private LinearLayout        toolbarFavoritesLayout   = null;
        ImageView             toolbarFavoritesIcon     = null;
        TextView              toolbarFavoritesLabel    = null;
  private LinearLayout        toolbarRestartAppLayout  = null;
        ImageView             toolbarRestartAppIcon    = null;
        TextView              toolbarRestartAppLabel   = null;
  private LinearLayout        toolbarReloadLayout      = null;
        ImageView             toolbarReloadIcon        = null;
        TextView              toolbarReloadLabel       = null;
  private LinearLayout        toolbarSettingsLayout    = null;
        ImageView             toolbarSettingsIcon      = null;
        TextView              toolbarSettingsLabel     = null;

  /**
   * One connection object is kept for the activity's lifetime, because unbindService must receive
   * the same object that was passed to bindService.
   */
  private ServiceConnection   serviceConnection  =
    new WebViewServiceConnection(this);

  public static boolean isServiceOnly()
  {
    return serviceOnly;
  }

  public static MainActivity getInstance()
  {
    return instance;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // Installs the handler for every thread of the process, not only the UI thread.
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    
    MainActivity.instance = this;
    MainActivity.serviceOnly = false;
    AppLog.log("MAIN", "onCreate");

    // The layout must be set before the findViewById lookups below, or they return null.
    setContentView(R.layout.main);
    this.preferences = PreferenceManager.getDefaultSharedPreferences(this);

    AppLog.log("MAIN", "loading elements");
    rootLayout             =
      (RelativeLayout) findViewById(R.id.mainRelativeLayout);
    progressBar            =
      (ProgressBar) findViewById(R.id.progressBar);
    toolbarLayout          =
      (LinearLayout) findViewById(R.id.toolbarLinearLayout);
    toolbarHomeLayout        =
      (LinearLayout) findViewById(R.id.toolbarHomeLinearLayout);
    toolbarHomeIcon  =
      (ImageView) findViewById(R.id.toolbarHomeImageView);
    toolbarHomeLabel =
      (TextView) findViewById(R.id.toolbarHomeTextView);
    toolbarFavoritesLayout   =
      (LinearLayout) findViewById(R.id.toolbarFavoritesLinearLayout);
    toolbarFavoritesIcon  =
      (ImageView) findViewById(R.id.toolbarFavoritesImageView);
    toolbarFavoritesLabel =
      (TextView) findViewById(R.id.toolbarFavoritesTextView);
    toolbarRestartAppLayout  =
      (LinearLayout) findViewById(R.id.toolbarRestartAppLinearLayout);
    toolbarRestartAppIcon  =
      (ImageView) findViewById(R.id.toolbarRestartAppImageView);
    toolbarRestartAppLabel =
      (TextView) findViewById(R.id.toolbarRestartAppTextView);
    toolbarReloadLayout    =
      (LinearLayout) findViewById(R.id.toolbarReloadLinearLayout);
    toolbarReloadIcon  =
      (ImageView) findViewById(R.id.toolbarReloadImageView);
    toolbarReloadLabel =
      (TextView) findViewById(R.id.toolbarReloadTextView);
    toolbarSettingsLayout    =
      (LinearLayout) findViewById(R.id.toolbarSettingsLinearLayout);
    toolbarSettingsIcon    =
      (ImageView) findViewById(R.id.toolbarSettingsImageView);
    toolbarSettingsLabel   =
      (TextView) findViewById(R.id.toolbarSettingsTextView);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    MainActivity.serviceOnly = false;
    AppLog.log("MAIN", "onResume");

    // Only one permission is checked, so this list has zero or one element.
    List<String> missingPermissions = getMissingPermissions();
    if (missingPermissions.size() != 0)
    {
      List<String>
        dangerousMissingPermissions = getMissingPermissions();
      if (dangerousMissingPermissions.size() != 0)
      {
        AppLog.log("MAIN", "requesting missing permissions");
        // The array is sized to the list, so toArray fills it in place.
        String[] permissions = new String[dangerousMissingPermissions.size()];
        dangerousMissingPermissions.toArray(permissions);
        // Request code 0. The outcome arrives in onRequestPermissionsResult, and the setup below
        // runs only on a later resume when nothing is missing.
        ActivityCompat.requestPermissions(this, permissions, 0);
      }
    }
    else
    {
      AppLog.log("MAIN", "initializing ....");
      
      AppLog.log("MAIN", "configuring auto-hide");
      // Stops any thread left from an earlier resume before starting a new one, then resets the
      // timestamp so the idle time counts from this resume.
      stopAutoHide();
      lastInteractionTime = System.currentTimeMillis();
      
      AppLog.log("MAIN", "starting auto-hide");
      autoHideThread = new Thread(new AutoHideRunnable(MainActivity.this));
      autoHideThread.start();

      // One touch listener instance is shared by all five buttons.
      ToolbarTouchListener toolbarTouchListener =
        new ToolbarTouchListener(MainActivity.this);
      toolbarHomeLayout.setOnTouchListener(toolbarTouchListener);
      toolbarFavoritesLayout.setOnTouchListener(toolbarTouchListener);
      toolbarRestartAppLayout.setOnTouchListener(toolbarTouchListener);
      toolbarReloadLayout.setOnTouchListener(toolbarTouchListener);
      toolbarSettingsLayout.setOnTouchListener(toolbarTouchListener);

      // Every icon is tinted through a color filter and every label is coloured with the same
      // toolbarColor resource.
      toolbarHomeIcon.setColorFilter(ConnectionModeResolver.createColorFilter(
        ContextCompat.getColor(this, R.color.toolbarColor)));
      toolbarHomeLabel.setTextColor(ContextCompat.getColor(
        this, R.color.toolbarColor));
      toolbarFavoritesIcon.setColorFilter(ConnectionModeResolver.createColorFilter(
        ContextCompat.getColor(this, R.color.toolbarColor)));
      toolbarFavoritesLabel.setTextColor(ContextCompat.getColor(
        this, R.color.toolbarColor));
      toolbarRestartAppIcon.setColorFilter(ConnectionModeResolver.createColorFilter(
        ContextCompat.getColor(this, R.color.toolbarColor)));
      toolbarRestartAppLabel.setTextColor(ContextCompat.getColor(
        this, R.color.toolbarColor));
      toolbarReloadIcon.setColorFilter(ConnectionModeResolver.createColorFilter(
        ContextCompat.getColor(this, R.color.toolbarColor)));
      toolbarReloadLabel.setTextColor(ContextCompat.getColor(
        this, R.color.toolbarColor));
      toolbarSettingsIcon.setColorFilter(ConnectionModeResolver.createColorFilter(
        ContextCompat.getColor(this, R.color.toolbarColor)));
      toolbarSettingsLabel.setTextColor(ContextCompat.getColor(
        this, R.color.toolbarColor));
      // Each key falls back to its resource default when absent; these keys are the ones
      // ApplicationContextHolder fills from the old single toolbar switch.
      boolean showToolbarHome    =
        preferences.getBoolean("showToolbarHomeCheckBoxPreference",
        this.getResources().getBoolean(
          R.bool.showToolbarHomePreferenceDefaultValue));
      boolean showToolbarFavorites    =
        preferences.getBoolean("showToolbarFavoritesCheckBoxPreference",
          this.getResources().getBoolean(
            R.bool.showToolbarFavoritesPreferenceDefaultValue));
      boolean showToolbarRestartApp    =
        preferences.getBoolean("showToolbarRestartAppCheckBoxPreference",
          this.getResources().getBoolean(
            R.bool.showToolbarRestartAppPreferenceDefaultValue));
      boolean showToolbarReload    =
        preferences.getBoolean("showToolbarReloadCheckBoxPreference",
          this.getResources().getBoolean(
            R.bool.showToolbarReloadPreferenceDefaultValue));
      boolean showToolbarSettings    =
        preferences.getBoolean("showToolbarSettingsCheckBoxPreference",
          this.getResources().getBoolean(
            R.bool.showToolbarSettingsPreferenceDefaultValue));
      // The bar is hidden only when all five flags are false. For example, with only home and
      // settings true, the bar shows and favorites, restart and reload are GONE.
      if (!showToolbarHome && !showToolbarFavorites && !showToolbarRestartApp
       && !showToolbarReload && !showToolbarSettings)
      {
        toolbarLayout.setVisibility(View.GONE);
      }
      else
      {
        toolbarLayout.setVisibility(View.VISIBLE);
        if (showToolbarHome)
          toolbarHomeLayout.setVisibility(View.VISIBLE);
        else
          toolbarHomeLayout.setVisibility(View.GONE);
        if (showToolbarFavorites)
          toolbarFavoritesLayout.setVisibility(View.VISIBLE);
        else
          toolbarFavoritesLayout.setVisibility(View.GONE);
        if (showToolbarRestartApp)
          toolbarRestartAppLayout.setVisibility(View.VISIBLE);
        else
          toolbarRestartAppLayout.setVisibility(View.GONE);
        if (showToolbarReload)
          toolbarReloadLayout.setVisibility(View.VISIBLE);
        else
          toolbarReloadLayout.setVisibility(View.GONE);
        if (showToolbarSettings)
          toolbarSettingsLayout.setVisibility(View.VISIBLE);
        else
          toolbarSettingsLayout.setVisibility(View.GONE);
      }

      // setOnClickListener replaces the previous listener, so reattaching on every resume does not
      // stack listeners.
      toolbarHomeLayout.setOnClickListener(new ToolbarHomeClickListener(MainActivity.this));
      toolbarFavoritesLayout.setOnClickListener(
        new ToolbarFavoritesClickListener(MainActivity.this));
      toolbarRestartAppLayout.setOnClickListener(
        new ToolbarRestartClickListener(MainActivity.this));
      toolbarReloadLayout.setOnClickListener(
          new ToolbarReloadClickListener(MainActivity.this));
      toolbarSettingsLayout.setOnClickListener(
        new ToolbarSettingsClickListener(MainActivity.this));

      // The flag is cleared explicitly when the preference is off, which undoes a flag added on an
      // earlier resume.
      if (preferences.getBoolean("wakelockPref",
          this.getResources().getBoolean(R.bool.keepDisplayOnPreferenceDefaultValue)))
      {
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
      else
      {
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
      
      if (this.webViewBinder == null)
      {
        AppLog.log("MAIN", "connecting WebView service");
        // The service is started as well as bound, so it keeps running after onPause unbinds it.
        Intent serviceIntent = new Intent(this, WebViewService.class);
        startService(serviceIntent);
        bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
      }
      
      // Removing and re-adding the already attached WebView moves it to the end of rootLayout's
      // children, which draws it over earlier siblings.
      if (this.webView != null && this.webView.getParent() != null)
      {
        this.rootLayout.removeView(this.webView);
        this.rootLayout.addView(this.webView);
      }
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    AppLog.log("MAIN", "onPause");
    // The auto-hide thread does not run while the activity is paused; onResume creates a new one.
    stopAutoHide();
    if (this.webViewBinder != null)
    {
      AppLog.log("MAIN", "disconnecting WebView service");
      this.unbindService(this.serviceConnection);
      // unbindService does not trigger onServiceDisconnected, so it is called here by hand to run
      // the connection's disconnect handling.
      this.serviceConnection.onServiceDisconnected(null);
    }
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    MainActivity.instance = null;
    // Marks that no activity exists, so isServiceOnly reports true from here on.
    MainActivity.serviceOnly = true;
    AppLog.log("MAIN", "onDestroy");
  }

  @Override
  public void onUserInteraction()
  {
    super.onUserInteraction();
    // Called for any touch, key or trackball event dispatched to the activity.
    MainActivity.this.lastInteractionTime = System.currentTimeMillis();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // The menu is rebuilt each time it is prepared. The ids FIRST and FIRST + 1 must match the
    // cases in onOptionsItemSelected.
    menu.clear();
    menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.menuSettings);
    menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, this.getString(R.string.menuInformation));
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case Menu.FIRST:
        AppLog.log("MAIN", "click on settings (options menu)");
        String requiredPassword = this.preferences.getString("passPref", null);
        // An absent or empty password opens settings directly; any other value routes through the
        // password dialog, id 1.
        if (requiredPassword == null || requiredPassword.length() == 0)
          openSettings();
        else
          showMenuDialog(1);
        break;
      case Menu.FIRST + 1:
        AppLog.log("MAIN", "click on information (options menu)");
        showMenuDialog(2);
        break;
    }

    // Reports every item as handled, including ids not listed above.
    return true;
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_MENU)
    {
      // Goes through the override below, so the screen-size adjustment also applies to the menu
      // key.
      openOptionsMenu();
      return true;
    }
    else
    {
      return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  public void openOptionsMenu()
  {
    Configuration config = getResources().getConfiguration();
    // on extra-large screens pretend a large layout while the menu opens
    if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >
             Configuration.SCREENLAYOUT_SIZE_LARGE)
    {
      int originalScreenLayout = config.screenLayout;
      config.screenLayout =
        Configuration.SCREENLAYOUT_SIZE_LARGE;
      super.openOptionsMenu();
      config.screenLayout = originalScreenLayout;
    }
    else
    {
      super.openOptionsMenu();
    }
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Starts true only for a non-empty result whose lengths match; the loop then ANDs each result.
    // An empty grantResults therefore counts as refused and leads to exit.
    boolean allPermissionsGranted = grantResults.length > 0 && permissions.length == grantResults.length;
    for (int grantResult : grantResults)
    {
      allPermissionsGranted = allPermissionsGranted && grantResult == PackageManager.PERMISSION_GRANTED;
    }
    // The service is stopped whatever the outcome.
    stopService(new Intent(this, WebViewService.class));
    if (!allPermissionsGranted)
    {
      AppLog.log("MAIN", "some permissions not granted or refused, closing ....");
      // Ends the whole process, not only this activity.
      System.exit(0);
    }
    else
    {
      AppLog.log("MAIN", "all permissions granted");
    }
  }
  
  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // The extra must be present and true; a false value does nothing.
    if (intent.hasExtra("terminate_from_notification_extra") &&
        intent.getBooleanExtra("terminate_from_notification_extra", false))
    {
      AppLog.log("MAIN", "terminating due to click on notification");
      stopService((new Intent(this, WebViewService.class)));
      this.finish();
      System.exit(0);
    }
  }
  
  final void showMenuDialog(int id)
  {
    Dialog dialog = buildDialog(id);
    // buildDialog returns null for any id other than 1 or 2, so no dialog is shown for those.
    if (dialog != null)
      dialog.show();
  }

  /**
   * Id 1 builds the settings password prompt and id 2 the information dialog; any other id yields
   * null.
   */
  private Dialog buildDialog(int id)
  {
    Dialog dialog = null;

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    switch (id)
    {
      case 1:
        AppLog.log("MAIN", "showing settings password dialog");
        // The password is read again when the dialog is built and passed with the edit field to
        // PasswordOkListener.
        String requiredPassword = this.preferences.getString("passPref", null);
        View passwordLayout = inflater.inflate(R.layout.password_dialog, null);
        EditText passwordEdit = (EditText) passwordLayout.findViewById(R.id.passwordEditText);
        builder.setTitle(R.string.password);
        builder.setView(passwordLayout);
        builder.setNeutralButton(android.R.string.cancel, new DialogCancelListener(this));
        builder.setPositiveButton(android.R.string.ok, new PasswordOkListener(this, passwordEdit, requiredPassword));
        dialog = builder.create();
        break;
      case 2:
        AppLog.log("MAIN", "showing information dialog");
        // Stays empty if the package lookup throws, and the message then begins with a bare
        // newline.
        String version = "";
        try
        {
          // Builds the version label, the versionName, the revision label and the versionCode,
          // separated by single spaces.
          version = this.getString(R.string.informationDialogMessageVersion)
            + " " + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName
            + " " + this.getString(R.string.informationDialogMessageRevision)
            + " " + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        }
        catch (Exception e) {}
        builder.setMessage(version + "\n"     + 
          this.getString(R.string.informationDialogMessage));
        builder.setTitle(R.string.informationDialogTitle);
        builder.setPositiveButton(android.R.string.ok, new InformationOkListener(this));
        dialog = builder.create();
    }

    return  dialog;
  }

  final void openSettings()
  {
    AppLog.log("MAIN", "opening settings");
    Intent settingsIntent = new Intent(this, SettingActivity.class);
    startActivity(settingsIntent);
  }
  
  private List<String> getMissingPermissions()
  {
    List<String> missingPermissions = new ArrayList<>();
    // Only this one permission is checked.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED)
    {
      missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    return missingPermissions;
  }
  
  private void stopAutoHide()
  {
    try
    {
      AppLog.log("MAIN", "stopping auto-hide");
      // interrupt asks the thread to stop and join waits for it to end. Any exception, such as an
      // interruption of join, is ignored, and the field is cleared in every case.
      if (autoHideThread != null)
      {
        autoHideThread.interrupt();
        autoHideThread.join();
      }
    }
    catch (Exception e)
    {
    }
    autoHideThread = null;
  }
}
