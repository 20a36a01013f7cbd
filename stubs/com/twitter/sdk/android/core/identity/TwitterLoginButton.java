// Stand-in for Twitter Kit's core.identity.TwitterLoginButton: a button that signs a Twitter user in.
// Plain stand-in: a click signs in the Twitter identity the run sets in the system property
// "twitter.identity", either JSON ({"id":123,"name":"...","token":"...","secret":"..."}) or
// "id/name/token[/secret]" (the id is Twitter's numeric user id). With none set, or before
// Fabric.with has started the Twitter kit, the callback's failure is called, as a refused login is.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Fabric;

import org.json.JSONObject;

public class TwitterLoginButton extends Button {

	public static final String IDENTITY_PROPERTY = "twitter.identity";

	private Callback<TwitterSession> callback;

	public TwitterLoginButton(Context context) {
		super(context);
		listenForClicks();
	}

	public TwitterLoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		listenForClicks();
	}

	public TwitterLoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		listenForClicks();
	}

	public void setCallback(Callback<TwitterSession> callback) {
		if (callback == null) {
			throw new IllegalArgumentException("Callback cannot be null");
		}
		this.callback = callback;
	}

	/**
	 * No Twitter login screen is started by this stand-in, so no result belongs to it.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private void listenForClicks() {
		super.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				signIn();
			}
		});
	}

	/**
	 * The outcome reaches the callback on the main thread after the click has returned, as it does
	 * when the login screen finishes.
	 */
	private void signIn() {
		if (callback == null) {
			throw new IllegalStateException("Callback must not be null, did you call setCallback?");
		}
		final Callback<TwitterSession> target = callback;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (Fabric.getKit(Twitter.class) == null) {
					target.failure(new TwitterException("Must start Twitter Kit with Fabric.with() first"));
					return;
				}
				TwitterSession session = sessionOfRun();
				if (session == null) {
					target.failure(new TwitterException("Authorization failed, request was canceled."));
				} else {
					target.success(new Result<TwitterSession>(session));
				}
			}
		});
	}

	private static TwitterSession sessionOfRun() {
		String value = System.getProperty(IDENTITY_PROPERTY);
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		value = value.trim();
		try {
			long id;
			String name;
			String token;
			String secret;
			if (value.startsWith("{")) {
				JSONObject json = new JSONObject(value);
				id = Long.parseLong(json.getString("id"));
				name = json.optString("name", "");
				token = json.optString("token", "");
				secret = json.optString("secret", "");
			} else {
				String[] parts = value.split("/", -1);
				id = Long.parseLong(parts[0]);
				name = parts.length > 1 ? parts[1] : "";
				token = parts.length > 2 ? parts[2] : "";
				secret = parts.length > 3 ? parts[3] : "";
			}
			return new TwitterSession(new TwitterAuthToken(token, secret), id, name);
		} catch (Exception e) {
			return null;
		}
	}
}
