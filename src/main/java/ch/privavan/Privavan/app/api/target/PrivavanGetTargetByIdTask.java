/*
 * Fetches a single target by id and hands it to the callback. It either reads anonymously from a
 * separate endpoint or sends an authorized request. The id comes as the first execute argument and
 * is turned into a string, and the mode chosen at construction selects both the path and the
 * request method. On status 200 parseResponse builds the Target from the JSON object body. Any
 * other status, an empty id, a network failure or a parse error leaves success false and target
 * null, with the error mapped as in the other target tasks.
 */
package ch.privavan.Privavan.app.api.target;

import android.os.AsyncTask;
import android.util.Log;

import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.model.Target;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *	Task that fetches a single target by its id from the server api
 *  and returns a boolean flag, the Error and the target.
 *
 */

public class PrivavanGetTargetByIdTask extends AsyncTask<Object, Void, Void> {

	private boolean success = false;
	private PrivavanError responseError;
	private Callback callback;
	private HttpResponse response;
	private Target target;
	/**
	 * Authenticated unless the two-argument constructor is given ANONYMOUS.
	 */
	private Mode mode = Mode.AUTHENTICATED;
	
	public enum Mode {
		ANONYMOUS, 
		AUTHENTICATED
	}
	
	public PrivavanGetTargetByIdTask(Callback callback) {
		this.callback = callback;
	}
	
	public PrivavanGetTargetByIdTask(Callback callback, Mode mode) {
		this.callback = callback;
		this.mode = mode;
	}
	
	@Override
	protected Void doInBackground(Object... params) {
//		TODO: after mandatory functionality has been implemented:
//		implement more elegant solution to handle method parameters...
		this.success = false;
		// toString lets callers pass any id object, so an Integer 7 becomes "7". A null first
		// argument throws here, before the try block.
		String id = params[0].toString();
		
		// An empty id skips the request entirely and reports UNDEFINED with target still null.
		if (id != null && id.length() != 0) {
			
			String requestUrl;
			switch (mode) {
				case ANONYMOUS:
					// Anonymous reads use the separate /targets/blkb/ path and are sent with
					// executeRequest below, not the authorized variant.
					requestUrl = "/targets/blkb/" + id;
					break;
				case AUTHENTICATED:
					requestUrl = "/targets/" + id;
					break;
				default:
					return null;
			}
			
			HttpGet request = new HttpGet("https://backend.example" + requestUrl);
			request.addHeader("Accept", "application/json");
			
			try {				
				if (mode == Mode.ANONYMOUS) {
					response = PrivavanApi.INSTANCE.executeRequest(request);
				} else {
					response = PrivavanApi.INSTANCE.executeAuthorizedRequest(request);	
				}
				
				// 400, 404 and every other non-200 code produce UNDEFINED alike; only 200 leads to
				// parsing.
				int status = response.getStatusLine().getStatusCode(); 
				if (status == 200) {
					// Parsing comes before success is set, so a body that is not a valid target
					// object leaves success false.
					parseResponse();					
					this.success = true;
					this.responseError = PrivavanError.NO_ERROR;
				} else if(status == 400){
					this.responseError = PrivavanError.UNDEFINED;
				} else if(status == 404){
					this.responseError = PrivavanError.UNDEFINED;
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
		callback.onPrivavanGetTargetByIdResponse(success, responseError, target);
	}
	
	/**
	 * Expects a JSON object body. target is assigned only after the Target constructor returns, so
	 * a failed parse leaves it null.
	 */
	private void parseResponse() throws IOException, JSONException {
		String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
		JSONObject jsonObject = new JSONObject(responseStr);
		this.target = new Target(jsonObject);
	}
	
	public interface Callback {
		public void onPrivavanGetTargetByIdResponse(boolean success, PrivavanError error, Target target);
	}
}
