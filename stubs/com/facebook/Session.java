// Stand-in for the Facebook Android SDK's Session: signs a Facebook user in and holds the access token.
// Plain stand-in: the Facebook identity it signs in is the one the run sets in the system property
// "facebook.identity", either JSON ({"id":"...","name":"...","email":"...","token":"..."}) or "id/name/email".
// With none set, opening the session fails with a FacebookAuthorizationException, as a refused login does.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {

	public static final String IDENTITY_PROPERTY = "facebook.identity";

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;
		private List<String> permissions = new ArrayList<String>();
		private SessionLoginBehavior loginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			this.loginBehavior = loginBehavior;
			return this;
		}
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private JSONObject identity;

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Makes a new session the active one and opens it.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Builder(activity).build();
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	/**
	 * Signs in the run's Facebook identity. The callback is told the outcome on the main thread, after
	 * this call has returned, as it is when the login screen finishes.
	 */
	public void openForRead(final OpenRequest openRequest) {
		state = SessionState.OPENING;

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Exception exception = null;
				JSONObject signedIn = identityOfRun();
				if (signedIn != null) {
					identity = signedIn;
					accessToken = signedIn.optString("token", "");
					if (accessToken.length() == 0) {
						accessToken = "fb-" + signedIn.optString("id");
					}
					state = SessionState.OPENED;
				} else {
					state = SessionState.CLOSED_LOGIN_FAILED;
					exception = new FacebookAuthorizationException("Log in attempt failed: no Facebook identity");
				}
				if (openRequest.callback != null) {
					openRequest.callback.call(Session.this, state, exception);
				}
			}
		});
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * The signed-in user's profile data, or null when the session is not open.
	 */
	JSONObject getIdentity() {
		return isOpened() ? identity : null;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		identity = null;
		state = SessionState.CLOSED;
	}

	/**
	 * No Facebook login screen is started by this stand-in, so no result belongs to it.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Reads the identity the run set, or null for none.
	 */
	static JSONObject identityOfRun() {
		String value = System.getProperty(IDENTITY_PROPERTY);
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		value = value.trim();
		try {
			if (value.startsWith("{")) {
				JSONObject json = new JSONObject(value);
				return json.has("id") ? json : null;
			}
			String[] parts = value.split("/", -1);
			JSONObject json = new JSONObject();
			json.put("id", parts[0]);
			if (parts.length > 1) json.put("name", parts[1]);
			if (parts.length > 2) json.put("email", parts[2]);
			return json;
		} catch (JSONException e) {
			return null;
		}
	}
}
