package eu.evmenia.optima;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import eu.evmenia.optima.service.WebViewController;

/**
 * Puts the service's WebView into the main screen below the toolbar while bound, and takes it out
 * again.
 */
public class WebViewServiceConnection implements ServiceConnection
{
  private MainActivity activity = null;

  public WebViewServiceConnection(MainActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service)
  {
    activity.webViewBinder = (WebViewController) service;
    activity.webView = activity.webViewBinder.service.webView;
    // The WebView outlives the activity, so it may still sit in an earlier activity's layout.
    ViewGroup parent = (ViewGroup) activity.webView.getParent();
    if (parent != null)
      parent.removeView(activity.webView);
    // Below the toolbar, or from the top of the screen while the toolbar is gone.
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    layoutParams.addRule(RelativeLayout.BELOW, R.id.toolbarLinearLayout);
    layoutParams.alignWithParent = true;
    activity.rootLayout.addView(activity.webView, layoutParams);
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    activity.rootLayout.removeView(activity.webView);
    activity.webViewBinder = null;
    activity.webView = null;
  }
}
