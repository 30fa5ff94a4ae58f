/*
 * Shows a non-cancellable dialog that collects the settings for one home-screen widget: end point
 * address, object ids, action type, label, icon and look. When OK is pressed, the dialog's values
 * are copied into fields. showAppWidget then reads the widget id from the launching intent and
 * stores everything in default shared preferences under keys made of a prefix plus that id. After
 * that it returns RESULT_OK and starts WidgetUpdateService. Cancel finishes with the
 * RESULT_CANCELED set in onCreate, so the widget host does not add the widget.
 */
package eu.evmenia.optima.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import eu.evmenia.optima.R;

import java.util.ArrayList;

public class ConfigurationActivity extends Activity {

    /**
     * Extra key for the widget id on service intents sent from here, BootReceiver and
     * OptimaWidget.
     */
    public static final String APPWIDGET_ID = "eu.evmenia.optima.widget.APPWIDGET_ID";

    /**
     * Each prefix is followed by the widget id to form a key, so id 42 gives
     * "eu.evmenia.optima.widget.knx_ip_widget_42". OptimaWidget removes all eight keys when the
     * widget is deleted.
     */
    public static final String KNX_IP_WIDGET_PREFIX = "eu.evmenia.optima.widget.knx_ip_widget_";
    public static final String KNX_ID_WIDGET_PREFIX = "eu.evmenia.optima.widget.knx_id_widget_";
    public static final String KNX_ACTION_ID_WIDGET_PREFIX = "eu.evmenia.optima.widget.knx_action_widget_";
    public static final String KNX_ID_STOP_WIDGET_PREFIX = "eu.evmenia.optima.widget.knx_id_stop_widget_";
    public static final String LOOK_AND_FEEL_WIDGET_PREFIX = "eu.evmenia.optima.widget.look_and_feel_";
    public static final String LABEL_WIDGET_PREFIX = "eu.evmenia.optima.widget.label_widget_";
    public static final String ICON_WIDGET_INDEX_PREFIX = "eu.evmenia.optima.widget.icon_widget_index_";
    public static final String ICON_WIDGET_NAME_PREFIX = "eu.evmenia.optima.widget.icon_widget_name_";


    /**
     * Stays -1 until showAppWidget reads the id from the launching intent.
     */
    private int appWidgetID = -1;

    private String knxIP = null;
    private String knxID = null;
    private String knxIDStop = null;
    /**
     * Holds the checked radio button's view id from the action group, compared with R.id
     * constants; -1 means none.
     */
    private int knxActionID = -1;
    private int lookAndFeelID = -1;
    private String label = null;
    /**
     * Spinner position, used as an index into both the white and the black icon arrays.
     */
    private int iconIndex = -1;

    /**
     * One SpinnerModel per icon, paired by position with widgetIconNames and widgetWhiteIcons.
     */
    private ArrayList<SpinnerModel> customListViewValues = new ArrayList<SpinnerModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create result intent if user cancel dialog.
        setResult(RESULT_CANCELED);

        // The dialog is the only UI; the activity sets no content view of its own.
        initActivity();
    }

    private void initActivity() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because it is attached later as the dialog's view.
        View layout = inflater.inflate(R.layout.widget_configuration, null);


        final EditText widgetKNXIP = (EditText) layout.findViewById(R.id.widgetKNXIP);
        final EditText widgetKNXID = (EditText) layout.findViewById(R.id.widgetKNXID);
        final EditText widgetKNXIDStop = (EditText) layout.findViewById(R.id.widgetKNXIDStop);
        final TextView widgetKNXIDStopTitle = (TextView) layout.findViewById(R.id.widgetKNXIDStopTitle);
        final EditText widgetLabel = (EditText) layout.findViewById(R.id.widgetLabel);
        final RadioGroup widgetActionGroup = (RadioGroup) layout.findViewById(R.id.widgetKNXActionGroup);
        final RadioGroup widgetLookAndFeelGroup = (RadioGroup) layout.findViewById(R.id.widgetLookAndFeelGroup);

        final Spinner widgetIconsSpinner = (Spinner)layout.findViewById(R.id.widgetIcon);

        // prepare the spinner adapter
        String[] widgetIcons = getResources().getStringArray(R.array.widgetWhiteIcons);
        String[] widgetIconNames = getResources().getStringArray(R.array.widgetIconNames);
        // Bounded by the names array and reads widgetIcons at the same index, so widgetIcons must
        // be at least as long as widgetIconNames.
        for (int i=0; i< widgetIconNames.length; i++){
            final SpinnerModel customListViewValue = new SpinnerModel(widgetIconNames[i], widgetIcons[i]);
            customListViewValues.add(customListViewValue);
        }
        CustomAdapter adapter = new CustomAdapter(this, R.layout.spinner_row, customListViewValues, getResources());
        widgetIconsSpinner.setAdapter(adapter);
        // Preselecting the first icon makes the saved index 0 if the user never touches the
        // spinner.
        widgetIconsSpinner.setSelection(0);

        widgetActionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The stop object id field is enabled only for the Off/Stop/On action, the only
                // action for which showAppWidget saves it.
                if (checkedId == R.id.widgetKNXActionOffStopOn) {
                    widgetKNXIDStopTitle.setEnabled(true);
                    widgetKNXIDStop.setEnabled(true);
                } else {
                    widgetKNXIDStopTitle.setEnabled(false);
                    widgetKNXIDStop.setEnabled(false);
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Fields are filled from the views here, before showAppWidget, which reads only the
        // fields.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                knxIP = widgetKNXIP.getText().toString();
                knxID = widgetKNXID.getText().toString();
                knxIDStop = widgetKNXIDStop.getText().toString();
                knxActionID = widgetActionGroup.getCheckedRadioButtonId();
                label = widgetLabel.getText().toString();
                iconIndex = widgetIconsSpinner.getSelectedItemPosition();
                lookAndFeelID = widgetLookAndFeelGroup.getCheckedRadioButtonId();
                showAppWidget();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The result is still RESULT_CANCELED, so finishing here discards the widget.
                Toast.makeText(getBaseContext(), ConfigurationActivity.this.getString(R.string.widgetConfigurationError), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                ConfigurationActivity.this.finish();
            }
        });

        AlertDialog configuration = builder.create();
        configuration.setTitle(getString(R.string.widgetAccessTitle));
        configuration.setView(layout);
        // The keyboard starts hidden even though the first field is an EditText.
        configuration.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        configuration.setCanceledOnTouchOutside(false);
        // Not cancelable by Back or an outside tap, so only OK or Cancel closes the dialog.
        configuration.setCancelable(false);
        configuration.show();
    }

    private void showAppWidget() {

        // Reset before reading, so missing extras or a missing id both leave INVALID_APPWIDGET_ID.
        appWidgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
        Intent serviceGetAppWidgetID = getIntent();
        Bundle extras = serviceGetAppWidgetID.getExtras();
        if (extras != null) {
            appWidgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (appWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {


            // Save User Preferences for the Widget
            // Retrieve resource string name for the chosen icon
            String iconResourceName = getResources().getStringArray(R.array.widgetWhiteIcons)[iconIndex];
            // The Bright look uses the black icon at the same position; for example, index 2 with
            // Bright stores widgetBlackIcons[2] instead of widgetWhiteIcons[2].
            if (lookAndFeelID == R.id.widgetLookAndFeelBright){
                iconResourceName = getResources().getStringArray(R.array.widgetBlackIcons)[iconIndex];
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            Editor editor = sharedPreferences.edit();

            // First save Appearance preferences
            editor.putString(LABEL_WIDGET_PREFIX + appWidgetID, label);
            editor.putInt(ICON_WIDGET_INDEX_PREFIX + appWidgetID, iconIndex);
            editor.putString(ICON_WIDGET_NAME_PREFIX + appWidgetID, iconResourceName);

            // then save Optima End points
            editor.putString(KNX_IP_WIDGET_PREFIX + appWidgetID, knxIP);
            editor.putString(KNX_ID_WIDGET_PREFIX + appWidgetID, knxID);

            // For other actions, putString with null removes the stop key, so readers fall back to
            // their default.
            if (knxActionID == R.id.widgetKNXActionOffStopOn) {
                editor.putString(KNX_ID_STOP_WIDGET_PREFIX + appWidgetID, knxIDStop);
            } else {
                editor.putString(KNX_ID_STOP_WIDGET_PREFIX + appWidgetID, null);
            }
            editor.putInt(KNX_ACTION_ID_WIDGET_PREFIX + appWidgetID, knxActionID);
            editor.putInt(LOOK_AND_FEEL_WIDGET_PREFIX + appWidgetID, lookAndFeelID);
            // commit() writes synchronously, so the settings are stored before the update service
            // starts and reads them.
            editor.commit();

            Intent serviceIntent = new Intent(getBaseContext(), WidgetUpdateService.class);
            serviceIntent.putExtra(APPWIDGET_ID, appWidgetID);
            // The id goes under both keys: the framework key is what the widget host expects in
            // the configuration result.
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);

            setResult(RESULT_OK, serviceIntent);
            startService(serviceIntent);
        }
        // With no valid id nothing is saved and an error toast is shown.
        if (appWidgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Toast.makeText(getBaseContext(), getString(R.string.widgetConfigurationError), Toast.LENGTH_SHORT).show();
        }
        // Reached on both paths, so the activity ends once OK has been handled.
        finish();
    }

    @Override
    public void onBackPressed(){
        // Finishes with whatever result was last set, RESULT_CANCELED unless OK has already
        // succeeded.
        finish();
    }
}
