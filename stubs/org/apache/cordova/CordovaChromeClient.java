// Stand-in for Apache Cordova's CordovaChromeClient: a plain android.webkit.WebChromeClient.
package org.apache.cordova;

import android.webkit.WebChromeClient;

public class CordovaChromeClient extends WebChromeClient {

	public CordovaChromeClient(CordovaInterface cordova, CordovaWebView view) {
	}
}
