package eu.evmenia.optima;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import eu.evmenia.optima.logging.Logger;

/**
 * BroadcastReceiver for handling the shutdown of OPTIMA and all its components
 * 
 */
public class ShutdownReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The static logger may not exist yet when this receiver runs first, so it is built from
		// the default preferences before logging.
		if (WebService.logger == null) {
			WebService.logger = new Logger(PreferenceManager
					.getDefaultSharedPreferences(context));
		}
		WebService.logger.log("received shutdown-command (notification)",
				"SHUTDOWNRECEIVER");
		Intent webservice = new Intent(context, WebService.class);
		context.stopService(webservice);
		// only run, if WebAppOPTIMA is still running
		if (WebAppOPTIMA.isRunning) {
			WebService.logger.log("app is running, sending shutdown-intent",
					"SHUTDOWNRECEIVER");
			// let the WebAppOPTIMA class handle the close action
			Intent webintent = new Intent(context, WebAppOPTIMA.class);
			webintent.addFlags(Intent.FLAG_FROM_BACKGROUND);
			// A receiver context needs a new task to start an activity; single top hands the close
			// extra to an instance already on top.
			webintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			webintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			webintent.putExtra("action", "action_close_web_optima");
			context.startActivity(webintent);
		}
	}
}
