/*
 * Stand-in for the shrunk support-library notification helper that the app was built with; no
 * registry serves it under this name. Only the members the app calls, handed on to the framework's
 * Notification.Builder.
 */
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class ab {

	public static class d {
		private final Notification.Builder builder;

		public d(Context context) {
			builder = new Notification.Builder(context);
		}

		/** Content intent. */
		public d a(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		/** Small icon. */
		public d a(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		/** Time shown. */
		public d a(long when) {
			builder.setWhen(when);
			return this;
		}

		/** Content title. */
		public d a(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		/** Content text. */
		public d b(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		/** Ticker. */
		public d c(CharSequence ticker) {
			builder.setTicker(ticker);
			return this;
		}

		public Notification a() {
			return builder.build();
		}
	}
}
