/*
 * Sends the log by mail twice a day. firstSetup schedules a one-shot wake-up alarm for the next
 * 9:00 or 21:00 when both enableLogs and sendPeriodicLogs are on. Each time the alarm fires,
 * onReceive starts a silent AsyncSendLogEmail and schedules the following run. cancelAlarm and
 * setNextAlarm build the same broadcast intent with request code 0, so a cancel matches the
 * pending alarm.
 */
package eu.evmenia.optima.logging;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import eu.evmenia.optima.WebService;

import java.util.Calendar;

public class PeriodicLoggingAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		WebService.logger.log("sending periodic log mail", "LOGMAIL");
		AsyncSendLogEmail sendLogEmail = new AsyncSendLogEmail(context, true);
		sendLogEmail.execute();

		// The alarm is set with set, not a repeating call, so each delivery must schedule the next
		// one.
		cancelAlarm(context);
		setNextAlarm(context);

	}


	public static void cancelAlarm(Context context){
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, PeriodicLoggingAlarm.class);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(alarmPendingIntent);
        alarmPendingIntent.cancel();
        WebService.logger.log("cancelled logging alarm", "LOGGING");
	}

	public static void setNextAlarm(Context context){
		long intervalInMillis = getIntervalInMillis();
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context, PeriodicLoggingAlarm.class);
		PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+ intervalInMillis, alarmPendingIntent);
		WebService.logger.log("setting next periodic logging alarm in " + intervalInMillis + "ms", "LOGGING");
	}

	/**
	 * Time until the next 9:00 or 21:00. Example: at 14:30, 9:00 has passed and 21:00 has not,
	 * giving 6.5 hours; at 22:00 both have passed, so the target is 9:00 tomorrow, 11 hours away;
	 * at 8:00 it is one hour.
	 */
	public static long getIntervalInMillis(){

		Calendar setupTime = Calendar.getInstance();
		setupTime.setTimeInMillis(System.currentTimeMillis());
		Calendar startTime = Calendar.getInstance();
		startTime.setTimeInMillis(System.currentTimeMillis());
		startTime.set(Calendar.HOUR_OF_DAY, 9);
		startTime.set(Calendar.MINUTE, 0);
		startTime.set(Calendar.SECOND, 0);


		if (setupTime.after(startTime)){
			startTime.add(Calendar.HOUR_OF_DAY, 12);
			if (setupTime.after(startTime)){//24 hours past original startTime
				startTime.add(Calendar.HOUR_OF_DAY, 12);
			}
		}

		return startTime.getTimeInMillis()-System.currentTimeMillis();
	}

	/**
	 * Clears any old alarm first, so turning either preference off stops the periodic mail.
	 */
	public static void firstSetup(Context context){
		cancelAlarm(context);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences.getBoolean("enableLogs", true) && preferences.getBoolean("sendPeriodicLogs", false)){
			cancelAlarm(context);
			setNextAlarm(context);
		}

	}

}
