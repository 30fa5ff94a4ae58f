/*
 * On a boot broadcast, logs the event through the shared WebService logger, then, only when the
 * auto-start preference equals the foreground value, waits the configured number of seconds and
 * launches MainActivity in a new task.
 */
package eu.evmenia.optima;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import eu.evmenia.optima.logging.Logger;

public class BootReceiver extends BroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) {
		// The logger is a shared static that can still be null when the process starts from boot,
		// so it is built from the default preferences before the first log call.
		if (WebService.logger == null)
			WebService.logger = new Logger(PreferenceManager.getDefaultSharedPreferences(context));
		WebService.logger.log("received device boot", "BOOTRECEIVER");
		
			
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Auto-start stays off unless appAutostartListPreference holds the foreground value.
		boolean startup = context.getString(R.string.appAutostartPreferenceValueForeground).contentEquals(prefs.getString("appAutostartListPreference", ""));
		String delay = prefs.getString("appAutostartDelayEditTextPreference", "");
		// An unset delay falls back to ten seconds; the value counts seconds, so "10" sleeps for
		// 1000 * 10 = 10000 ms.
		if (delay.isEmpty()) {
			delay = "10";
		}
				
		if (startup) {
			WebService.logger.log("starting app after " + delay + "s delay", "BOOTRECEIVER");
			try {
				Thread.sleep(1000 * Integer.parseInt(delay));
			} catch (InterruptedException e) {
				Log.e("EvmeniaOptima.BootReceiver", e.getMessage());
			}
				
			WebService.logger.log("performing app auto-start", "BOOTRECEIVER");
			Intent baIntent = new Intent(Intent.ACTION_MAIN);
			baIntent.setClass(context, MainActivity.class);
			// NEW_TASK is required because the receiver's context is not an activity; SINGLE_TOP
			// reuses a MainActivity already on top.
			baIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			baIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(baIntent);
		}

    }
}
