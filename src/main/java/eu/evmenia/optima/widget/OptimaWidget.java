/*
 * Handles widget-host broadcasts and button clicks for Optima widgets. Deletion removes the eight
 * per-widget preference keys written by ConfigurationActivity and stops WidgetUpdateService. An
 * update starts that service once for each widget id in the broadcast. Click actions are
 * recognised by a prefix in the action string. widgetClick then reads the widget's saved end point
 * and object id and sends a SETVALUE request through WidgetAsyncSendSoap.
 */
package eu.evmenia.optima.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;

import eu.evmenia.optima.Utils;
import eu.evmenia.optima.WebService;
import eu.evmenia.optima.logging.Logger;

public class OptimaWidget extends AppWidgetProvider {
    /**
     * Click actions are matched with contains(), so an action string may carry extra text after
     * one of these prefixes.
     */
    public static final String CLICK_WIDGET_ON_PREFIX = "eu.evmenia.optimaV2.widget.CLICK_ON_WIDGET_";
    public static final String CLICK_WIDGET_STOP_PREFIX = "eu.evmenia.optimaV2.widget.CLICK_STOP_WIDGET_";
    public static final String CLICK_WIDGET_OFF_PREFIX = "eu.evmenia.optimaV2.widget.CLICK_OFF_WIDGET_";

    @Override
    public void onReceive(Context context, Intent intent) {
        // AppWidgetProvider gets its own dispatch first; the branches below then handle each
        // action.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
            // Clear pref, and stop service in case of deleting
            int mAppWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            Editor editor = sharedPreferences.edit();
            editor.remove(ConfigurationActivity.LABEL_WIDGET_PREFIX + mAppWidgetId);
            editor.remove(ConfigurationActivity.ICON_WIDGET_INDEX_PREFIX + mAppWidgetId);
            editor.remove(ConfigurationActivity.ICON_WIDGET_NAME_PREFIX + mAppWidgetId);
            editor.remove(ConfigurationActivity.KNX_ACTION_ID_WIDGET_PREFIX + mAppWidgetId);
            editor.remove(ConfigurationActivity.KNX_IP_WIDGET_PREFIX + mAppWidgetId);
            editor.remove(ConfigurationActivity.KNX_ID_WIDGET_PREFIX + mAppWidgetId);
            editor.remove(ConfigurationActivity.KNX_ID_STOP_WIDGET_PREFIX + mAppWidgetId);
            editor.remove(ConfigurationActivity.LOOK_AND_FEEL_WIDGET_PREFIX + mAppWidgetId);
            editor.commit();

            Intent serviceIntent = new Intent(context, WidgetUpdateService.class);
            serviceIntent.putExtra(ConfigurationActivity.APPWIDGET_ID, mAppWidgetId);
            // stopService matches on the service component; the id extra does not select a single
            // widget.
            context.stopService(serviceIntent);
        } else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            Bundle extras = intent.getExtras();
            // An update without extras or without an id array starts nothing.
            if (extras != null) {
                int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                if (appWidgetIds != null) {
                    for (int appWidgetID : appWidgetIds) {
                        Intent serviceIntent = new Intent(context, WidgetUpdateService.class);
                        serviceIntent.putExtra(ConfigurationActivity.APPWIDGET_ID, appWidgetID);
                        context.startService(serviceIntent);
                    }
                }
            }
        } else if (action.contains(CLICK_WIDGET_OFF_PREFIX)) {
            int mAppWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            // State codes map to payloads: off 0/"0", stop 1/"1", on 2/"1". Stop and on send the
            // same payload, but stop is sent to the separate stop object.
            widgetClick(context, mAppWidgetId, 0, "0");
        } else if (action.contains(CLICK_WIDGET_STOP_PREFIX)){
            int mAppWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            widgetClick(context, mAppWidgetId, 1, "1");
        } else if (action.contains(CLICK_WIDGET_ON_PREFIX)){
            int mAppWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            widgetClick(context, mAppWidgetId, 2, "1");
        }
    }

    private void widgetClick(Context context, int appWidgetID, int onOffState, String msgState) {
        // Creates the shared logger here when a widget click is the first code to run in the
        // process.
        if (WebService.logger == null) {
            WebService.logger = new Logger(PreferenceManager.getDefaultSharedPreferences(context));
        }
        // send a start/stop to Optima
        // retrieve Optima settings
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An unconfigured widget reads empty strings for the address and object id.
        String knxIP = sharedPreferences.getString(ConfigurationActivity.KNX_IP_WIDGET_PREFIX + appWidgetID, "");
        String knxID = sharedPreferences.getString(ConfigurationActivity.KNX_ID_WIDGET_PREFIX + appWidgetID, "");
        knxIP = Utils.replaceHostnameWithIP(knxIP);

        // the stop command addresses the separate stop object
        if (onOffState == 1) {
            // This key is set only for Off/Stop/On widgets; any other widget reads the empty
            // default.
            knxID = sharedPreferences.getString(ConfigurationActivity.KNX_ID_STOP_WIDGET_PREFIX + appWidgetID, "");
        }

        // then send a SOAP request to Optima
        WidgetAsyncSendSoap as = new WidgetAsyncSendSoap();
        // Argument order must match doInBackground: host, object id, payload, widget id. The call
        // returns at once, and the request runs on a background thread.
        as.execute(knxIP, knxID, msgState, String.valueOf(appWidgetID));
    }
}
