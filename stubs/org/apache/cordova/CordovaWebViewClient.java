// Stand-in for Apache Cordova's CordovaWebViewClient: a plain android.webkit.WebViewClient.
package org.apache.cordova;

import android.webkit.WebViewClient;

public class CordovaWebViewClient extends WebViewClient {

	public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
	}
}
