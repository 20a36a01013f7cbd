// Stand-in for the Facebook Android SDK's AppEventsLogger: records when the app becomes active and inactive.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

	private static int activeCount = 0;

	public static synchronized void activateApp(Context context) {
		activeCount++;
		Log.d("AppEventsLogger", "app activated: " + context.getClass().getSimpleName());
	}

	public static synchronized void deactivateApp(Context context) {
		if (activeCount > 0) {
			activeCount--;
		}
		Log.d("AppEventsLogger", "app deactivated: " + context.getClass().getSimpleName());
	}
}
