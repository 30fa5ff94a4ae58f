/*
 * Dialog button handler that closes the dialog it belongs to through the DialogInterface it
 * receives, whichever button index the click reports.
 */
package eu.evmenia.optima;

import android.content.DialogInterface;

/**
 * Closes the dialog.
 */
public class DialogCancelListener implements DialogInterface.OnClickListener
{
  private MainActivity activity = null;

  public DialogCancelListener(MainActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
  }
}
