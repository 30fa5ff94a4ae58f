package eu.evmenia.optima.logging;

import android.content.Context;
import android.preference.PreferenceManager;

import eu.evmenia.optima.WebService;

/**
 * The current face of {@link Logger}: the program's one logger is {@link WebService#logger}.
 */
public class AppLog implements Runnable {

	public AppLog(Context context) {
		if (WebService.logger == null) {
			WebService.logger = new Logger(PreferenceManager.getDefaultSharedPreferences(context));
		}
	}

	@Override
	public void run() {
		if (!Logger.running) {
			WebService.logger.run();
		}
	}

	public static void log(String category, String message) {
		Logger logger = WebService.logger;
		if (logger != null) {
			logger.log(message, category);
		}
	}

}
