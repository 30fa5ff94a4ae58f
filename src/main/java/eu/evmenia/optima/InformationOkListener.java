/*
 * Click handler for an information dialog's button: it dismisses the dialog passed to it and does
 * nothing else, whatever button was pressed.
 */
package eu.evmenia.optima;

import android.content.DialogInterface;

/**
 * Closes the dialog.
 */
public class InformationOkListener implements DialogInterface.OnClickListener
{
  private MainActivity activity = null;

  public InformationOkListener(MainActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
  }
}
