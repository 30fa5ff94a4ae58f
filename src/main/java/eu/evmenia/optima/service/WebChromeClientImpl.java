package eu.evmenia.optima.service;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import eu.evmenia.optima.logging.AppLog;

/**
 * Writes the console messages of the page to the log.
 */
public class WebChromeClientImpl extends WebChromeClient {

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		AppLog.log("WEB_CONSOLE", consoleMessage.messageLevel() + ": " + consoleMessage.message()
				+ " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
		return true;
	}
}
