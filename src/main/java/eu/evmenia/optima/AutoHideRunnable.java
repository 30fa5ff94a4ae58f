package eu.evmenia.optima;

import android.view.View;

/**
 * Hides the toolbar once hidePref seconds (empty or 0: never) have passed without interaction, and
 * shows it again after the next one.
 */
public class AutoHideRunnable implements Runnable
{
  private MainActivity  activity   = null;
  // When this runnable hid the toolbar; 0 while it has not.
  private volatile long hiddenTime = 0;

  public AutoHideRunnable(MainActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    final View toolbar = activity.findViewById(R.id.toolbarLinearLayout);
    while (!Thread.currentThread().isInterrupted())
    {
      try
      {
        Thread.sleep(1000);
      }
      catch (InterruptedException e)
      {
        return;
      }
      long hideSeconds = 0;
      try
      {
        hideSeconds = Long.parseLong(activity.preferences.getString("hidePref", ""));
      }
      catch (NumberFormatException e)
      {
      }
      if (hiddenTime == 0)
      {
        if (hideSeconds > 0
            && System.currentTimeMillis() - activity.lastInteractionTime >= hideSeconds * 1000)
        {
          activity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              // A bar the settings switched off is left alone.
              if (toolbar.getVisibility() == View.VISIBLE)
              {
                toolbar.setVisibility(View.GONE);
                hiddenTime = System.currentTimeMillis();
              }
            }
          });
        }
      }
      else if (activity.lastInteractionTime > hiddenTime)
      {
        activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            toolbar.setVisibility(View.VISIBLE);
            hiddenTime = 0;
          }
        });
      }
    }
  }
}
