// Stand-in for Google Play Services' com.google.android.gms.iid.InstanceID: hands out the push token of
// this install. A token is made once per sender and scope and kept in the app's own preferences file,
// so the same install always gets the same token and a fresh install a new one.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

	private static final String PREFS_NAME = "com.google.android.gms.iid";

	private final Context context;

	private InstanceID(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		synchronized (InstanceID.class) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String key = "token|" + authorizedEntity + "|" + scope;
			String token = prefs.getString(key, null);
			if (token == null) {
				token = UUID.randomUUID().toString().replace("-", "") + ":" + scope;
				if (!prefs.edit().putString(key, token).commit()) {
					throw new IOException("could not store the instance token");
				}
			}
			return token;
		}
	}
}
