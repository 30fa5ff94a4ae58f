// Stand-in for the shrunk support-library class android.support.v4.content.a
// (ContextCompat): hands on to support-compat's ContextCompat.
package android.support.v4.content;

import android.content.Context;

public class a {

	public static int a(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission);
	}

	public static int b(Context context, int id) {
		return ContextCompat.getColor(context, id);
	}
}
