/*
 * Toolbar Reload handler: reloads the page the activity's web view shows, where Home calls the
 * service instead.
 */
package eu.evmenia.optima;

import android.view.View;

import eu.evmenia.optima.logging.AppLog;

/**
 * Reloads the page that is showing.
 */
public class ToolbarReloadClickListener implements View.OnClickListener
{
  private MainActivity activity = null;

  public ToolbarReloadClickListener(MainActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    // The service connection sets webViewBinder and webView together, so a null binder also means
    // there is no web view to reload.
    if (activity.webViewBinder == null)
      return;
    AppLog.log("MAIN", "click on reload (toolbar)");
    activity.webView.reload();
  }
}
