/*
 * Single shared client for the Privavan backend. Most public methods build a task around the
 * caller's callback, start it, and return it so the caller can cancel it. Requests go through one
 * shared HTTP client. Authorized requests and signed connections get a bearer token from
 * getValidAccessToken, which may first run a blocking token refresh that reports back to this
 * enum's onPrivavanLoginResponse. Login state is read from and cleared in the UserInfo that
 * Manager supplies.
 */
package ch.privavan.Privavan.app.api;

import android.os.AsyncTask;
import android.util.Log;

import ch.privavan.Privavan.app.api.account.PrivavanFacebookLoginTask;
import ch.privavan.Privavan.app.api.account.PrivavanGetForgotPasswordUrlTask;
import ch.privavan.Privavan.app.api.account.PrivavanGetUserById;
import ch.privavan.Privavan.app.api.account.PrivavanGetUserStatsTask;
import ch.privavan.Privavan.app.api.account.PrivavanLoginTask;
import ch.privavan.Privavan.app.api.account.PrivavanPostUserPositionTask;
import ch.privavan.Privavan.app.api.account.PrivavanTwitterLoginTask;
import ch.privavan.Privavan.app.api.activity.PrivavanGetUserActivitiesTask;
import ch.privavan.Privavan.app.api.message.PrivavanDeleteMultipleMessagesTask;
import ch.privavan.Privavan.app.api.message.PrivavanGetMessagesTask;
import ch.privavan.Privavan.app.api.message.PrivavanUpdateMessageTask;
import ch.privavan.Privavan.app.api.target.PrivavanDeleteMultipleTargetsTask;
import ch.privavan.Privavan.app.api.target.PrivavanGetSpatialTargetsTask;
import ch.privavan.Privavan.app.api.target.PrivavanGetTargetByIdTask;
import ch.privavan.Privavan.app.api.target.PrivavanGetTargetsTask;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.FacebookUser;
import ch.privavan.Privavan.app.model.Message;
import ch.privavan.Privavan.app.model.Target;
import ch.privavan.Privavan.app.model.TwitterUser;
import ch.privavan.Privavan.app.preferences.UserInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.HttpClients;

/**
 * The app's single entry point to the Privavan backend. Each call starts its task with the
 * given callback and returns the task, so the caller can cancel it.
 */
public enum PrivavanApi implements PrivavanLoginTask.Callback {
	/**
	 * Being an enum, the JVM guarantees exactly one instance, created on first use of the class.
	 */
	INSTANCE;

	/**
	 * Header name shared by executeAuthorizedRequest and signConnection.
	 */
	private static final String AUTHORIZATION = "Authorization";

	// one client for all requests (system properties give the proxy and trust store)
	private final HttpClient httpClient = HttpClients.createSystem();

	// account

	public boolean isLoggedIn() {
		// An empty access token means signed out, whatever the stored expirations say.
		UserInfo userInfo = Manager.getUserInfo();
		if (userInfo.getAccessToken().length() == 0) {
			return false;
		}
		// Example: an access token that expired yesterday with a refresh token valid until next
		// week still counts as signed in.
		Calendar now = Calendar.getInstance();
		// an expired access token still counts while a valid refresh token can renew it
		return userInfo.getAccessTokenExpiration().after(now)
				|| (userInfo.getRefreshToken().length() > 0 && userInfo.getRefreshTokenExpiration().after(now));
	}

	/**
	 * Each login task receives the caller's callback and starts at once; the returned task is only
	 * for cancelling.
	 */
	public PrivavanLoginTask login(String name, String password, PrivavanLoginTask.Callback callback) {
		PrivavanLoginTask task = new PrivavanLoginTask(name, password, callback);
		task.execute();
		return task;
	}

	public PrivavanFacebookLoginTask loginWithFacebook(FacebookUser fbUser, PrivavanFacebookLoginTask.Callback callback) {
		PrivavanFacebookLoginTask task = new PrivavanFacebookLoginTask(callback, fbUser);
		task.execute();
		return task;
	}

	public PrivavanTwitterLoginTask loginWithTwitter(TwitterUser twUser, PrivavanTwitterLoginTask.Callback callback) {
		PrivavanTwitterLoginTask task = new PrivavanTwitterLoginTask(callback, twUser);
		task.execute();
		return task;
	}

	/**
	 * Last step of every login, and the answer to a token refresh: a refresh the server refused
	 * signs the user out, so isLoggedIn turns false.
	 */
	@Override
	public void onPrivavanLoginResponse(boolean loginSuccess, PrivavanError error) {
		if (loginSuccess) {
			Log.d(getClass().getSimpleName(), "Logged in, access token valid until " + Manager.getUserInfo().getAccessTokenExpiration().getTime());
		} else if (error == PrivavanError.WRONG_NAME_OR_PASSWORD) {
			// Clearing the access token is enough to make isLoggedIn return false at its first
			// check; the refresh token is cleared too so no further refresh is tried.
			Manager.getUserInfo().setAccessToken("");
			Manager.getUserInfo().setRefreshToken("");
		}
	}

	public PrivavanGetForgotPasswordUrlTask getForgotPasswordUrl(PrivavanGetForgotPasswordUrlTask.Callback callback) {
		PrivavanGetForgotPasswordUrlTask task = new PrivavanGetForgotPasswordUrlTask(callback);
		task.execute();
		return task;
	}

	public PrivavanGetUserById getUserById(String id, PrivavanGetUserById.Callback callback) {
		PrivavanGetUserById task = new PrivavanGetUserById(callback);
		task.execute(id);
		return task;
	}

	public PrivavanGetUserStatsTask getUserStats(String id, PrivavanGetUserStatsTask.Callback callback) {
		PrivavanGetUserStatsTask task = new PrivavanGetUserStatsTask(callback);
		task.execute(id);
		return task;
	}

	public PrivavanPostUserPositionTask postUserPositionRequestForPushMessage(double latitude, double longitude, String type, PrivavanPostUserPositionTask.Callback callback) {
		PrivavanPostUserPositionTask task = new PrivavanPostUserPositionTask(callback, latitude, longitude, type);
		task.execute();
		return task;
	}

	// activities

	public PrivavanGetUserActivitiesTask getActivities(String sinceHours, PrivavanGetUserActivitiesTask.Callback callback) {
		PrivavanGetUserActivitiesTask task = new PrivavanGetUserActivitiesTask(callback);
		task.execute(sinceHours);
		return task;
	}

	// messages

	public PrivavanGetMessagesTask getUserMessages(PrivavanGetMessagesTask.Callback callback) {
		PrivavanGetMessagesTask task = new PrivavanGetMessagesTask(callback, PrivavanGetMessagesTask.Mode.MY_USER);
		task.execute();
		return task;
	}

	public PrivavanUpdateMessageTask updateMessageStatusToRead(String userId, String messageId, PrivavanUpdateMessageTask.Callback callback) {
		PrivavanUpdateMessageTask task = new PrivavanUpdateMessageTask(callback, userId, messageId);
		task.execute();
		return task;
	}

	public PrivavanDeleteMultipleMessagesTask deleteMessages(Set<Message> messages, PrivavanDeleteMultipleMessagesTask.Callback callback) {
		PrivavanDeleteMultipleMessagesTask task = new PrivavanDeleteMultipleMessagesTask(callback, messages);
		task.execute();
		return task;
	}

	// targets

	public PrivavanGetTargetByIdTask getTargetById(String id, boolean anonymous, PrivavanGetTargetByIdTask.Callback callback) {
		// The boolean only selects the task's mode; the id goes in as the execute argument.
		PrivavanGetTargetByIdTask task = new PrivavanGetTargetByIdTask(callback,
				anonymous ? PrivavanGetTargetByIdTask.Mode.ANONYMOUS : PrivavanGetTargetByIdTask.Mode.AUTHENTICATED);
		task.execute(id);
		return task;
	}

	public PrivavanGetSpatialTargetsTask getSpatialTargets(Target.Type type, boolean anonymous, double latitude, double longitude, int radius, PrivavanGetTargetsTask.Callback callback) {
		PrivavanGetSpatialTargetsTask task = new PrivavanGetSpatialTargetsTask(callback,
				anonymous ? PrivavanGetSpatialTargetsTask.Mode.ANONYMOUS : PrivavanGetSpatialTargetsTask.Mode.AUTHENTICATED);
		// Set before execute, because execute starts the task at once.
		task.setTargetType(type);
		task.execute(latitude, longitude, radius);
		return task;
	}

	public PrivavanGetTargetsTask getCreatedUserTargets(PrivavanGetTargetsTask.Callback callback) {
		PrivavanGetTargetsTask task = new PrivavanGetTargetsTask(callback, PrivavanGetTargetsTask.Mode.CREATED);
		task.execute();
		return task;
	}

	public PrivavanGetTargetsTask getFavorizedUserTargets(PrivavanGetTargetsTask.Callback callback) {
		PrivavanGetTargetsTask task = new PrivavanGetTargetsTask(callback, PrivavanGetTargetsTask.Mode.FAVORIZED);
		task.execute();
		return task;
	}

	public PrivavanDeleteMultipleTargetsTask deleteTargets(Set<Target> targets, PrivavanDeleteMultipleTargetsTask.Callback callback) {
		PrivavanDeleteMultipleTargetsTask task = new PrivavanDeleteMultipleTargetsTask(callback, targets);
		task.execute();
		return task;
	}

	// requests

	public HttpResponse executeRequest(HttpUriRequest request) throws IOException {
		HttpResponse response = httpClient.execute(request);
		// read the body now, which hands the connection back to the shared client at once
		if (response.getEntity() != null) {
			// BufferedHttpEntity reads the whole body into memory, so large responses are held in
			// full.
			response.setEntity(new BufferedHttpEntity(response.getEntity()));
		}
		return response;
	}

	public HttpResponse executeAuthorizedRequest(HttpUriRequest request) throws IOException {
		// setHeader replaces any Authorization header the request already had.
		request.setHeader(AUTHORIZATION, "Bearer " + getValidAccessToken());
		return executeRequest(request);
	}

	public void signConnection(HttpURLConnection connection) {
		// HttpURLConnection accepts request properties only before it connects, so this must run
		// before the connection is opened or read.
		connection.setRequestProperty(AUTHORIZATION, "Bearer " + getValidAccessToken());
	}

	/*
	 * Returns the stored access token, first renewing it with the refresh token when it has
	 * expired. Runs on the caller's (background) thread and waits for the refresh; one refresh
	 * at a time, since the server takes each refresh token only once.
	 */
	private synchronized String getValidAccessToken() {
		// Synchronized: a second caller waits on the lock and then re-reads the expiration, so it
		// refreshes again only if the stored expiration is still not in the future.
		UserInfo userInfo = Manager.getUserInfo();
		// An expiration equal to now counts as expired, because only a time strictly after now
		// passes. An empty token skips the refresh and returns empty.
		if (userInfo.getAccessToken().length() > 0 && !userInfo.getAccessTokenExpiration().after(Calendar.getInstance())) {
			// get() blocks until the refresh task ends, so calling this on the main thread would
			// freeze the UI.
			try {
				// its own executor: the serial one may be running the very task that waits here
				new PrivavanLoginTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
			} catch (Exception e) {
				// A failed refresh is only logged; the old, expired token is returned and the
				// request goes out with it.
				Log.d(getClass().getSimpleName(), "Couldn't refresh the access token: " + e.getMessage());
			}
		}
		// Read again here so a token stored by the refresh is the one returned.
		return userInfo.getAccessToken();
	}
}
