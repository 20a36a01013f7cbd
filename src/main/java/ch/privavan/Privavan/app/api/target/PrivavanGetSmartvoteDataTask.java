/*
 * Fetches one candidate's data from the smartvote.ch API for a given election id and candidate id,
 * and passes the parsed JSON object to the callback. doInBackground builds the URL from both ids
 * and sends it with executeRequest on the PrivavanApi singleton, not the authorized variant. It
 * parses the body only on status 200. Every other status, network failure or parse error leaves
 * success false and the JSON object null. onPostExecute delivers success, error and object on the
 * UI thread.
 */
package ch.privavan.Privavan.app.api.target;

import android.os.AsyncTask;
import android.util.Log;

import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *	Task with the purpose of getting candidate data of smartvote.ch
 *  and returning it as a JSON object to the callback
 */
	
public class PrivavanGetSmartvoteDataTask extends AsyncTask<Object, Void, Void> {

	private boolean success = false;
	private PrivavanError responseError;
	private Callback callback;
	private HttpResponse response;
	private String electionId, candidateId;
	private JSONObject jsonObject;
	
	public PrivavanGetSmartvoteDataTask(Callback callback, String electionId, String candidateId) {
		this.electionId = electionId;
		this.candidateId = candidateId;
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(Object... params) {
		// Resets the flag, so the reported result depends only on the outcome of this run.
		this.success = false;
		
		// Both ids are concatenated without escaping, so they must already be valid URL path text.
		// The response language is fixed by lang=de_CH.
		String requestUrl = "https://www.smartvote.ch/api/1.0/" + electionId + "/candidates.json/" + candidateId + "?lang=de_CH&key=YOUR_SMARTVOTE_API_KEY";
		
		HttpGet request = new HttpGet(requestUrl);
		request.addHeader("Accept", "application/json");
		
		try {
	        response = PrivavanApi.INSTANCE.executeRequest(request);
			
			int status = response.getStatusLine().getStatusCode(); 
			// 400, 404 and every other non-200 status all map to UNDEFINED, so the separate
			// branches give the caller no different outcome.
			if (status == 200) {
				// parseResponse runs before success is set, so a malformed body throws into the
				// catches below and success stays false.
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
		return null;
	}
	
	@Override
	public void onPostExecute(Void v) {
        callback.onPrivavanGetSmartvoteDataResponse(success, responseError, jsonObject);
	}
	
	private void parseResponse() throws IOException, JSONException {
		// Reads the whole entity as UTF-8 text. The JSON must be an object at the top level; an
		// array body throws JSONException.
		String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
		this.jsonObject = new JSONObject(responseStr);
	}
	
	public interface Callback {
        public void onPrivavanGetSmartvoteDataResponse(boolean success, PrivavanError error, JSONObject jsonObject);
	}
}
