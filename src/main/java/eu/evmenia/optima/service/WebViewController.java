package eu.evmenia.optima.service;

import android.os.Binder;

/**
 * Binder returned by WebViewService.onBind: it hands bound clients the service itself.
 */
public class WebViewController extends Binder {

	public WebViewService service = null;

	public WebViewController(WebViewService service) {
		this.service = service;
	}
}
