/*
 * Extends Application to keep a static reference to itself from construction onward. When the
 * process is created, it starts an AppLog instance on its own thread, then converts older
 * preference keys into their current forms before any activity reads them. Each legacy key is
 * removed once it has been converted, so the migration runs only on the first launch that still
 * finds it.
 */
package eu.evmenia.optima;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import eu.evmenia.optima.logging.AppLog;

public class ApplicationContextHolder extends Application
{
  private static ApplicationContextHolder instance = null;
  private static AppLog                   logger   = null;
  
  
  public ApplicationContextHolder()
  {
    // Runs before onCreate, so instance is already set when onCreate reads it below.
    ApplicationContextHolder.instance = this;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    
    logger = new AppLog(this);
    // Logging runs as a runnable on a separate thread, so AppLog is constructed with this
    // Application as its context before that thread starts.
    new Thread(logger).start();

    // migrate legacy preference keys to their current replacements
    Context c = ApplicationContextHolder.instance.getApplicationContext();
    SharedPreferences preferences =
      PreferenceManager.getDefaultSharedPreferences(c);
    SharedPreferences.Editor editor =
      preferences.edit();
    // The single legacy toolbar switch is copied into all five per-button keys, so a user who had
    // the toolbar off finds every button off after upgrading.
    if (preferences.contains("toolbarPref"))
    {
      boolean showToolbar =
        preferences.getBoolean("toolbarPref",
          c.getResources().getBoolean(R.bool.showToolbarPreferenceDefaultValue));
      editor.putBoolean("showToolbarHomeCheckBoxPreference", showToolbar);
      editor.putBoolean("showToolbarFavoritesCheckBoxPreference", showToolbar);
      editor.putBoolean("showToolbarRestartAppCheckBoxPreference", showToolbar);
      editor.putBoolean("showToolbarReloadCheckBoxPreference", showToolbar);
      editor.putBoolean("showToolbarSettingsCheckBoxPreference", showToolbar);
      editor.remove("toolbarPref");
    }
    if (preferences.contains("autostartPref"))
    {
      boolean autoStart =
          preferences.getBoolean("autostartPref",
            c.getResources().getBoolean(R.bool.appAutostartPreferenceDefaultValue));
      // The old boolean becomes a list value: true maps to the foreground autostart value and
      // false to the disabled value.
      if (autoStart)
        editor.putString("appAutostartListPreference", c.getString(R.string.appAutostartPreferenceValueForeground));
      else
        editor.putString("appAutostartListPreference", c.getString(R.string.appAutostartPreferenceValueDisabled));
      editor.remove("autostartPref");
    }
    // commit writes synchronously, so the migrated values are stored before onCreate returns;
    // without it none of the puts or removes above are saved.
    editor.commit();
  }
}
