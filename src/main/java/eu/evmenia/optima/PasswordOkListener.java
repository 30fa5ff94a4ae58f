/*
 * Checks the text typed into a password dialog against the password fixed when the listener was
 * built; a match opens settings through the activity, and any other text only shows a short error
 * toast.
 */
package eu.evmenia.optima;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Opens settings when the entered text is the stored password, otherwise tells that it is wrong.
 */
public class PasswordOkListener implements DialogInterface.OnClickListener
{
  private MainActivity activity         = null;
  private EditText     passwordEdit     = null;
  private String       requiredPassword = null;

  public PasswordOkListener(MainActivity activity, EditText passwordEdit, String requiredPassword)
  {
    this.activity = activity;
    this.passwordEdit = passwordEdit;
    this.requiredPassword = requiredPassword;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // The text is read when the button is pressed and compared exactly and case-sensitively; a
    // null requiredPassword makes equals return false, so the toast appears.
    if (passwordEdit.getText().toString().equals(requiredPassword))
      activity.openSettings();
    else
      Toast.makeText(activity, R.string.settings_pwd_error, Toast.LENGTH_SHORT).show();
  }
}
