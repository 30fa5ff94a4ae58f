/*
 * Spinner adapter over SpinnerModel items. The closed spinner and each drop-down row share one row
 * builder. It reuses a recycled row or inflates the layout given at construction. It then looks up
 * the item's icon by resource name among the drawables of the app's own package, and sets the
 * item's name as the row text.
 */
package eu.evmenia.optima.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.evmenia.optima.R;

import java.util.ArrayList;

/**
 * Adapter of the widget icon spinner. Every row, in the spinner and in its drop-down, shows the
 * icon found by its resource name and the icon's name.
 */
public class CustomAdapter extends ArrayAdapter<SpinnerModel> {

    /**
     * Layout inflated for every row; it must contain views with the ids iconImage and iconName.
     */
    private final int rowLayout;
    private final Resources resources;

    public CustomAdapter(Context context, int rowLayout, ArrayList<SpinnerModel> values, Resources resources) {
        super(context, rowLayout, values);
        this.rowLayout = rowLayout;
        this.resources = resources;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRow(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRow(position, convertView, parent);
    }

    private View getRow(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // false keeps the inflated row detached, because the spinner adds it to parent itself.
            row = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        }
        SpinnerModel value = getItem(position);
        ImageView iconImage = (ImageView) row.findViewById(R.id.iconImage);
        TextView iconName = (TextView) row.findViewById(R.id.iconName);
        // getIdentifier returns 0 when the app's package has no drawable of that name.
        iconImage.setImageResource(resources.getIdentifier(value.getIconResourceName(), "drawable", getContext().getPackageName()));
        iconName.setText(value.getName());
        return row;
    }
}
