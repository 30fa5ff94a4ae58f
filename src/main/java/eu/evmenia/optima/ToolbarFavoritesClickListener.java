package eu.evmenia.optima;

import android.view.View;

import eu.evmenia.optima.logging.AppLog;
import eu.evmenia.optima.service.UrlWebViewClient;

/**
 * Loads the start page with the favourites parameter.
 */
public class ToolbarFavoritesClickListener implements View.OnClickListener
{
  private MainActivity activity = null;

  public ToolbarFavoritesClickListener(MainActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    if (activity.webViewBinder == null)
      return;
    AppLog.log("MAIN", "click on favorites (toolbar)");
    String url = UrlWebViewClient.buildUrl(activity);
    // The start URL may carry the menu parameters already.
    url += (url.contains("?") ? "&" : "?") + activity.getString(R.string.urlParamFavorites) + "=true";
    activity.webView.loadUrl(url);
  }
}
