/*
 * Toolbar Restart handler: stops the web view service, then launches a new MainActivity in a
 * cleared task and finishes the current one.
 */
package eu.evmenia.optima;

import android.content.Intent;
import android.view.View;

import eu.evmenia.optima.logging.AppLog;
import eu.evmenia.optima.service.WebViewService;

/**
 * Stops the service and starts the main screen afresh in a cleared task.
 */
public class ToolbarRestartClickListener implements View.OnClickListener
{
  private MainActivity activity = null;

  public ToolbarRestartClickListener(MainActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    if (activity.webViewBinder == null)
      return;
    AppLog.log("MAIN", "click on restart app (toolbar)");
    activity.stopService(new Intent(activity, WebViewService.class));
    Intent intent = new Intent(activity, MainActivity.class);
    // NEW_TASK together with CLEAR_TASK removes every activity of the task before the new
    // MainActivity starts, so no old screen stays on the back stack.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    activity.startActivity(intent);
    activity.finish();
  }
}
