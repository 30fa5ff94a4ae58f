package eu.evmenia.optima;

import android.view.View;

import eu.evmenia.optima.logging.AppLog;

/**
 * Same as the options menu's Settings: opens them, after the password dialog while passPref is
 * set.
 */
public class ToolbarSettingsClickListener implements View.OnClickListener
{
  private MainActivity activity = null;

  public ToolbarSettingsClickListener(MainActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    if (activity.webViewBinder == null)
      return;
    AppLog.log("MAIN", "click on settings (toolbar)");
    String requiredPassword = activity.preferences.getString("passPref", null);
    if (requiredPassword == null || requiredPassword.length() == 0)
      activity.openSettings();
    else
      activity.showMenuDialog(1);
  }
}
