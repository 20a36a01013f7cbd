/*
 * Fetches the comments on a target by id and delivers them to the callback as a list of Comment
 * objects. The id comes as the first execute argument and must be a String. The request is sent
 * with executeRequest on the PrivavanApi singleton, not the authorized variant. On status 200
 * parseResponse reads the JSON array body. Any other status, an empty id, a network failure or a
 * parse error leaves success false.
 */
package ch.privavan.Privavan.app.api.target;

import android.os.AsyncTask;
import android.util.Log;

import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.model.Comment;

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
 *	Task that fetches the comments of a target from the server api
 *  and returns a boolean flag, the Error and the list of comments.
 *
 */

public class PrivavanGetTargetCommentsTask extends AsyncTask<Object, Void, Void> {

	private boolean success = false;
	private PrivavanError responseError;
	private Callback callback;
	private HttpResponse response;
	private List<Comment> comments;

	public PrivavanGetTargetCommentsTask(Callback callback) {
		this.callback = callback;
	}
	
	@Override
	protected Void doInBackground(Object... params) {
//		TODO: after mandatory functionality has been implemented:
//		implement more elegant solution to handle method parameters...
		
		String id = (String) params[0];
		
		// A null or empty id skips the request and reports UNDEFINED, with comments left null.
		if (id != null && id.length() != 0) {
			// The id is the only variable part of the path, so id 12 requests
			// /targets/12/comments.
			HttpGet request = new HttpGet("http://backend.example/targets/" + id + "/comments");
			request.addHeader("Accept", "application/json");
			
			try {
				response = PrivavanApi.INSTANCE.executeRequest(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					// Parsing comes before success is set, so a body that fails to parse leaves
					// success false through the catch blocks.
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
		} else {
			this.responseError = PrivavanError.UNDEFINED;
		}
		return null;
	}
	
	@Override
	public void onPostExecute(Void v) {
		callback.onPrivavanGetUserTargetCommentsResponse(success, responseError, comments);
	}
	
	private void parseResponse() throws IOException, JSONException {
		String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
		JSONArray jsonArray = new JSONArray(responseStr);
		// The list is created only after the body has parsed as an array. A non-array body leaves
		// comments null, while a bad element leaves a partly filled list next to success false.
		this.comments = new ArrayList<Comment>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			Comment comment = new Comment(jsonObject);
			comments.add(comment);
		}
	}
	
	/**
	 * Called on the UI thread from onPostExecute. comments is null whenever no body was parsed.
	 */
	public interface Callback {
		public void onPrivavanGetUserTargetCommentsResponse(boolean success, PrivavanError error, List<Comment> comments);
	}
}
