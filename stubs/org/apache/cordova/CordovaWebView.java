// Stand-in for Apache Cordova's CordovaWebView: a plain android.webkit.WebView.
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebView;

public class CordovaWebView extends WebView {

	public CordovaWebView(Context context) {
		super(context);
	}

	public void handleDestroy() {
		stopLoading();
		destroy();
	}
}
