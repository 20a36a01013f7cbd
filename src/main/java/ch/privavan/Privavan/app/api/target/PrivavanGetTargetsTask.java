/*
 * Fetches one of two lists of targets with an authorized GET and parses the JSON array into Target
 * objects off the main thread, then passes the outcome to the callback on the main thread. The
 * mode picks the path, doInBackground sets success, responseError and targets, and parseResponse
 * reads the body of the stored response. Success needs status 200 and a body that parses fully;
 * each other outcome maps to a PrivavanError.
 */
package ch.privavan.Privavan.app.api.target;

import android.os.AsyncTask;
import android.util.Log;

import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.model.Target;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *	Task that fetches the targets the signed-in user created or favorized
 *  and returns a boolean flag, the Error and the list of targets.
 *
 */

public class PrivavanGetTargetsTask extends AsyncTask<Object, Void, Void> {

	public enum Mode {
		CREATED,
		FAVORIZED;
	}

	private boolean success = false;
	private PrivavanError responseError;
	private Callback callback;
	private HttpResponse response;
	private List<Target> targets;
	private Mode mode;

	public PrivavanGetTargetsTask(Callback callback, Mode mode) {
		this.callback = callback;
		this.mode = mode;
	}

	@Override
	protected Void doInBackground(Object... params) {
		this.success = false;

		String requestUrl;
		switch (mode) {
			case CREATED: requestUrl = "/targets/created"; break;
			case FAVORIZED: requestUrl = "/targets/favorized"; break;
			// Only reached by a Mode added without a path, which ends the task with success false,
			// a null error and null targets.
			default: return null;
		}

		HttpGet request = new HttpGet("https://backend.example" + requestUrl);
		request.addHeader("Accept", "application/json");

		try {
			response = PrivavanApi.INSTANCE.executeAuthorizedRequest(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				parseResponse();
				this.success = true;
				this.responseError = PrivavanError.NO_ERROR;
			} else {
				this.responseError = PrivavanError.UNDEFINED;
			}
		} catch (UnknownHostException e) {
			Log.d(getClass().getSimpleName(),"Couldn't reach server. No internet? " + e.getMessage());
			this.responseError = PrivavanError.NO_CONNECTION;
		} catch (IOException e) { // including SocketTimeoutException
			Log.d(getClass().getSimpleName(),"TIMEOUT Couldn't reach server. Slow internet? " + e.getMessage());
			this.responseError = PrivavanError.REQUEST_TIMEOUT_ERROR;
		} catch (Exception e) {
			Log.d(getClass().getSimpleName(), "Error sending or parsing request: " + e.getMessage());
			this.responseError = PrivavanError.UNDEFINED;
		}
		return null;
	}

	@Override
	public void onPostExecute(Void v) {
		callback.onPrivavanGetTargetsResponse(success, responseError, targets);
	}

	private void parseResponse() throws IOException, JSONException {
		// The list is created before parsing, so if a later element fails the callback gets
		// success false with a partly filled list; targets stays null when the status is not 200.
		this.targets = new ArrayList<Target>();
		String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
		JSONArray jsonArray = new JSONArray(responseStr);

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			targets.add(new Target(jsonObject));
		}
	}

	public interface Callback {
		public void onPrivavanGetTargetsResponse(boolean success, PrivavanError error, List<Target> targets);
	}
}
