// Stand-in for Google Play Services' com.google.android.gms.gcm.GoogleCloudMessaging: the token scope,
// the type of a received push intent, and delivery of a push the way the system does it: an ordered
// com.google.android.c2dm.intent.RECEIVE broadcast to this app carrying the push data as string extras,
// which the app's receiver hands on. The data come from the run: deliver(context, bundle).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class GoogleCloudMessaging {

	public static final String INSTANCE_ID_SCOPE = "GCM";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** The type of a received GCM intent, or null when it is not one. */
	public String getMessageType(Intent intent) {
		if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}

	/** Sends the push broadcast to the app of the given context, with the data as extras. */
	public static Intent deliver(Context context, Bundle data) {
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra("from", "gcm");
		intent.putExtras(data);
		context.sendOrderedBroadcast(intent, null);
		return intent;
	}
}
