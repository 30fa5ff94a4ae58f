/*
 * Reacts to a close broadcast by stopping WebService and, if the WebAppOPTIMA activity is flagged
 * as running, sending it an intent whose "action" extra asks it to close itself.
 */
package eu.evmenia.optima;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import eu.evmenia.optima.logging.Logger;

/**
 * BroadcastReceiver that stops the service and closes OPTIMA
 */
public class WebCloseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
	// Creates the shared logger on demand, since this receiver may run before anything else has
	// set it.
	if (WebService.logger == null) {
	    WebService.logger = new Logger(PreferenceManager
		    .getDefaultSharedPreferences(context));
	}
	WebService.logger.log("received close-command (notification)",
	    "CLOSERECEIVER");
	Intent webservice = new Intent(context, WebService.class);
	context.stopService(webservice);

	// only run, if WebAppOPTIMA is still running
	if (WebAppOPTIMA.isRunning) {
	    WebService.logger.log("app is running, sending close-intent",
		    "CLOSERECEIVER");
	    // let the WebAppOPTIMA class handle the close action
	    Intent webintent = new Intent(context, WebAppOPTIMA.class);
	    webintent.addFlags(Intent.FLAG_FROM_BACKGROUND);
	    // NEW_TASK is needed to start an activity from a receiver context; SINGLE_TOP lets an
	    // instance already on top receive the intent instead of a new copy.
	    webintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    webintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    webintent.putExtra("action", "action_close_web_optima");
	    context.startActivity(webintent);
	}
    }
}
