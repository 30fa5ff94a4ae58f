// Stand-in for the shrunk support-library class android.support.v4.app.bk
// (NotificationCompat.Builder): hands on to support-compat's builder, one method per call
// WebViewService makes, in the order it makes them.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class bk {

	private final NotificationCompat.Builder builder;

	public bk(Context context) {
		builder = new NotificationCompat.Builder(context);
	}

	public bk c() {
		builder.setAutoCancel(true);
		return this;
	}

	public bk a(CharSequence title) {
		builder.setContentTitle(title);
		return this;
	}

	public bk b(CharSequence text) {
		builder.setContentText(text);
		return this;
	}

	public bk a() {
		builder.setSmallIcon(eu.evmenia.optima.R.drawable.notification_icon);
		return this;
	}

	public bk a(long when) {
		builder.setWhen(when);
		return this;
	}

	public bk b() {
		builder.setOngoing(true);
		return this;
	}

	public bk a(PendingIntent intent) {
		builder.setContentIntent(intent);
		return this;
	}

	public Notification d() {
		return builder.build();
	}
}
