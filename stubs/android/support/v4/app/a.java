// Stand-in for the shrunk support-library class android.support.v4.app.a
// (ActivityCompat): hands on to support-compat's ActivityCompat.
package android.support.v4.app;

import android.app.Activity;

public class a {

	public static void a(Activity activity, String[] permissions) {
		ActivityCompat.requestPermissions(activity, permissions, 0);
	}
}
