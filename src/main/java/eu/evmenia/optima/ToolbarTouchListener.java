/*
 * Gives toolbar buttons press feedback by recolouring the button's direct children: ImageViews are
 * tinted and TextViews get a new text colour, pressed colour on touch-down and normal colour on
 * release or cancel.
 */
package eu.evmenia.optima;

import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.evmenia.optima.connection.ConnectionModeResolver;

/**
 * Press feedback of the toolbar buttons: icon and label take the pressed colour while touched.
 * Returns false, so the button's click still fires.
 */
public class ToolbarTouchListener implements View.OnTouchListener
{
  private MainActivity activity = null;

  public ToolbarTouchListener(MainActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    int colorId;
    // getActionMasked strips the pointer index, so moves and extra fingers fall to default and
    // leave the colours as they are.
    switch (event.getActionMasked())
    {
      case MotionEvent.ACTION_DOWN:
        colorId = R.color.toolbarPressedColor;
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        colorId = R.color.toolbarColor;
        break;
      default:
        return false;
    }
    int color = ContextCompat.getColor(activity, colorId);
    // Only views that are ViewGroups can take this listener; nested children below the first level
    // keep their colours.
    ViewGroup button = (ViewGroup) view;
    for (int i = 0; i < button.getChildCount(); i++)
    {
      View child = button.getChildAt(i);
      // The SRC_IN filter from the shared helper keeps the icon's shape and replaces its colour
      // with the chosen one.
      if (child instanceof ImageView)
        ((ImageView) child).setColorFilter(ConnectionModeResolver.createColorFilter(color));
      else if (child instanceof TextView)
        ((TextView) child).setTextColor(color);
    }
    return false;
  }
}
