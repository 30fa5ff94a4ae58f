/*
 * Toolbar Home handler: asks the bound web view service to reload, and does nothing until the
 * service is bound.
 */
package eu.evmenia.optima;

import android.view.View;

import eu.evmenia.optima.logging.AppLog;

/**
 * Loads the start page again.
 */
public class ToolbarHomeClickListener implements View.OnClickListener
{
  private MainActivity activity = null;

  public ToolbarHomeClickListener(MainActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    // webViewBinder stays null until the service connection sets it, and the call below goes
    // through it.
    if (activity.webViewBinder == null)
      return;
    AppLog.log("MAIN", "click on home (toolbar)");
    activity.webViewBinder.service.reload();
  }
}
