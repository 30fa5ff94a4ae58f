/*
 * Handles a tap on the service's ongoing notification by shutting the app down. With only the
 * service running, it stops WebViewService and exits the process; otherwise it starts MainActivity
 * with an extra flagging termination from the notification.
 */
package eu.evmenia.optima.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.evmenia.optima.MainActivity;
import eu.evmenia.optima.logging.AppLog;

public class NotificationClickBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AppLog.log("NOTIFICATION", "click on notification, closing ....");
		if (MainActivity.isServiceOnly()) {
		    AppLog.log("NOTIFICATION", "service only");
			context.stopService(new Intent(context, WebViewService.class));
			System.exit(0);
		} else {
		    AppLog.log("NOTIFICATION", "service & app");
			Intent activityIntent = new Intent(context, MainActivity.class);
			activityIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // SINGLE_TOP delivers the intent to an existing MainActivity on top instead of
            // creating another instance.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activityIntent.putExtra("terminate_from_notification_extra", true);
			context.startActivity(activityIntent);
		}
	}
}
