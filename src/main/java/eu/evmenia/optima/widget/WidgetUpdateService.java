/*
 * Rebuilds the home-screen widget views of OptimaWidget from settings kept in the default
 * SharedPreferences, one set of keys per widget ID. A start intent carrying a widget ID redraws
 * that one widget, and a configuration change redraws every widget of that provider. Each redraw
 * reads the label, icon name, theme and button mode for the widget, applies one of three colour
 * schemes, and attaches click broadcasts back to OptimaWidget. It then hands the finished
 * RemoteViews to AppWidgetManager.
 */
package eu.evmenia.optima.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import eu.evmenia.optima.R;

public class WidgetUpdateService extends Service {
	
    @Override
    public IBinder onBind( Intent intent ) {
        // Returning null means clients cannot bind, so the service only works through start
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // StrictMode exists only above Gingerbread, so older releases skip this step.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            // Lifting every thread-policy check lets the disk reads in updateWidget run on the
            // main thread without StrictMode penalties.
            StrictMode.setThreadPolicy(policy);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    @SuppressWarnings( "deprecation" )
    public void onStart( Intent aIntent, final int aStartId ) {
        super.onStart(aIntent, aStartId);
        // The system may restart the service with a null intent, and that case is ignored here.
        if (aIntent != null && aIntent.getExtras() != null) {
            // A missing extra makes getInt return 0, so updateWidget then reads the keys ending in
            // "_0".
            int appWidgetID = aIntent.getExtras().getInt("eu.evmenia.optima.widget.APPWIDGET_ID");
            updateWidget(appWidgetID);
        }
    }

    @Override
    public void onConfigurationChanged( final Configuration aNewConfig ) {
    	// The widgets are built again for the new configuration, and this covers every instance,
    	// not only the one that started the service.
    	updateAllWidgets();
    }
    
    public void updateAllWidgets() {
        ComponentName optimaWidget = new ComponentName(getBaseContext(), OptimaWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getBaseContext());
        // When no widgets are placed, this array is empty and nothing is redrawn.
        int[] appWidgetIDs = appWidgetManager.getAppWidgetIds(optimaWidget);
        for (int appWidgetID : appWidgetIDs) {
            updateWidget(appWidgetID);
        }
    }
    
    public void updateWidget(int appWidgetID) {
        // get the app widget manager
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getBaseContext());

        // update the widget data for updating the remote views of the widget
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Every key ends with the widget ID, so widget 7 reads "...label_widget_7". An unset label
        // falls back to an empty string.
        String label = preferences.getString("eu.evmenia.optima.widget.label_widget_" + appWidgetID, "");
        String iconName = preferences.getString("eu.evmenia.optima.widget.icon_widget_name_" + appWidgetID, null);
        // The default of -1 matches no theme ID, so an unconfigured widget gets the default scheme
        // in the final else branch.
        int lookAndFeelID = preferences.getInt("eu.evmenia.optima.widget.look_and_feel_" + appWidgetID, -1);
        
        // verify the icon name
        if (iconName != null) {
            // now update the remote view widget
            int iconID = getBaseContext().getResources().getIdentifier(iconName, "drawable", getBaseContext().getPackageName());
            // A null icon name marks the widget as unconfigured, and the else branch below only
            // logs it. If no drawable has that name, getIdentifier returns 0.
            RemoteViews remoteViews = new RemoteViews(getBaseContext().getPackageName(), R.layout.widget);
            remoteViews.setTextViewText(R.id.widgetLabel, label);
            remoteViews.setImageViewResource(R.id.widgetIcon, iconID);
            
            // update the look and feel
            if (lookAndFeelID == R.id.widgetLookAndFeelBright) {
                remoteViews.setInt(R.id.widgetBackground, "setBackgroundColor", 0xDBFFFFFF);
                remoteViews.setInt(R.id.widgetOff, "setBackgroundResource", R.anim.widget_button_bright);
                remoteViews.setInt(R.id.widgetStop, "setBackgroundResource", R.anim.widget_button_bright);
                remoteViews.setInt(R.id.widgetOn, "setBackgroundResource", R.anim.widget_button_bright);
                remoteViews.setInt(R.id.widgetOptimaLogo, "setImageResource", R.drawable.widget_optima_logo_black);
                remoteViews.setTextColor(R.id.widgetOff, 0xFF000000);
                remoteViews.setTextColor(R.id.widgetStop, 0xFF000000);
                remoteViews.setTextColor(R.id.widgetOn, 0xFF000000);
                remoteViews.setTextColor(R.id.widgetLabel, 0xFF000000);
            }
            else if (lookAndFeelID == R.id.widgetLookAndFeelDark) {
                remoteViews.setInt(R.id.widgetBackground, "setBackgroundColor", 0xDB3F403F);
                remoteViews.setInt(R.id.widgetOff, "setBackgroundResource", R.anim.widget_button_dark);
                remoteViews.setInt(R.id.widgetStop, "setBackgroundResource", R.anim.widget_button_dark);
                remoteViews.setInt(R.id.widgetOn, "setBackgroundResource", R.anim.widget_button_dark);
                remoteViews.setInt(R.id.widgetOptimaLogo, "setImageResource", R.drawable.widget_optima_logo_white);
                remoteViews.setTextColor(R.id.widgetOff, 0xFFFFFFFF);
                remoteViews.setTextColor(R.id.widgetStop, 0xFFFFFFFF);
                remoteViews.setTextColor(R.id.widgetOn, 0xFFFFFFFF);
                remoteViews.setTextColor(R.id.widgetLabel, 0xFFFFFFFF);
            }
            else {
            	// default
                remoteViews.setInt(R.id.widgetBackground, "setBackgroundColor", 0xDB00B2DC);
                remoteViews.setInt(R.id.widgetOff, "setBackgroundResource", R.anim.widget_button_blue);
                remoteViews.setInt(R.id.widgetStop, "setBackgroundResource", R.anim.widget_button_blue);
                remoteViews.setInt(R.id.widgetOn, "setBackgroundResource", R.anim.widget_button_blue);
                remoteViews.setInt(R.id.widgetOptimaLogo, "setImageResource", R.drawable.widget_optima_logo_white);
                remoteViews.setTextColor(R.id.widgetOff, 0xFF000000);
                remoteViews.setTextColor(R.id.widgetStop, 0xFF000000);
                remoteViews.setTextColor(R.id.widgetOn, 0xFF000000);
                remoteViews.setTextColor(R.id.widgetLabel, 0xFFFFFFFF);
            }
            
            // update the KNX action
            int knxActionID = preferences.getInt("eu.evmenia.optima.widget.knx_action_widget_" + appWidgetID, -1);
            // Only the off/on mode hides the stop button. Any other stored value, including -1,
            // leaves it visible.
            if (knxActionID == R.id.widgetKNXActionOffOn) {
                remoteViews.setViewVisibility(R.id.widgetStop, View.GONE);
            }
            
            // now add the intents so that we can receive any action!
            Intent intentOff = new Intent(getBaseContext(), OptimaWidget.class);
            // The action string carries both the button and the widget ID. Intent equality ignores
            // extras, so without distinct actions the three buttons and all widgets would share
            // one PendingIntent. FLAG_UPDATE_CURRENT would then overwrite the extra with whichever
            // widget was drawn last.
            intentOff.setAction("eu.evmenia.optimaV2.widget.CLICK_OFF_WIDGET_" + appWidgetID);
            intentOff.putExtra("appWidgetId", appWidgetID);
            // Request code 0 is shared by every PendingIntent here, so the action string alone
            // keeps them apart.
            PendingIntent pendingIntentOff = PendingIntent.getBroadcast(getBaseContext(), 0, intentOff, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widgetOff, pendingIntentOff);
            
            // The stop button gets a click broadcast only in the off/stop/on mode. In other modes
            // it either stays hidden or shows without a click action.
            if (knxActionID == R.id.widgetKNXActionOffStopOn) {
	            Intent intentStop = new Intent(getBaseContext(), OptimaWidget.class);
	            intentStop.setAction("eu.evmenia.optimaV2.widget.CLICK_STOP_WIDGET_" + appWidgetID);
	            intentStop.putExtra("appWidgetId", appWidgetID);
	            PendingIntent pendingIntentStop = PendingIntent.getBroadcast(getBaseContext(), 0, intentStop, PendingIntent.FLAG_UPDATE_CURRENT);
	            remoteViews.setOnClickPendingIntent(R.id.widgetStop, pendingIntentStop);
            }
            
            Intent intentOn = new Intent(getBaseContext(), OptimaWidget.class);
            intentOn.setAction("eu.evmenia.optimaV2.widget.CLICK_ON_WIDGET_" + appWidgetID);
            intentOn.putExtra("appWidgetId", appWidgetID);
            PendingIntent pendingIntentOn = PendingIntent.getBroadcast(getBaseContext(), 0, intentOn, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widgetOn, pendingIntentOn);
            
            // finally update the widget
            appWidgetManager.updateAppWidget(appWidgetID, remoteViews);
        }
        else {
            // Only the missing icon name leads here, and the widget keeps whatever views it had
            // before.
            Log.d("eu.evmenia.optimaV2.Widget", ("RESOURCES NOT FOUND WHILE CREATING WIDGET " + appWidgetID) + "!");
        }	
    }

}
