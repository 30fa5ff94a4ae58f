/*
 * Starts WidgetUpdateService once for each placed OptimaWidget when this receiver gets a
 * broadcast, passing the widget id under ConfigurationActivity.APPWIDGET_ID.
 */
package eu.evmenia.optima.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Get all ids
        ComponentName thisWidget = new ComponentName(context,
                OptimaWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // With no widgets placed the array is empty and no service is started.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int appWidgetID : appWidgetIds) {
            Intent serviceIntent = new Intent(context, WidgetUpdateService.class);
            serviceIntent.putExtra(ConfigurationActivity.APPWIDGET_ID, appWidgetID);
            context.startService(serviceIntent);
        }

    }
}
