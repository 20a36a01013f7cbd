/*
 * Loads one user's record by id with an authorized GET on the users endpoint and turns the JSON
 * body into a User. The id comes in as the first task parameter. doInBackground records success,
 * an error and the parsed user in fields, and onPostExecute passes all three to the callback, with
 * the user null on any failure.
 */
package ch.privavan.Privavan.app.api.account;

import android.os.AsyncTask;
import android.util.Log;

import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.model.User;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivavanGetUserById extends AsyncTask<Object, Void, Void> {
	
	public interface Callback {
		public void onPrivavanGetUserByIdResponse(boolean success, PrivavanError responseError, User user);
	}
	
	private Callback callback;
	
	private HttpResponse response;
	private boolean success = false;
	/**
	 * No default; every path through doInBackground assigns one before returning.
	 */
	private PrivavanError responseError;
	private User user;
	
	public PrivavanGetUserById(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(Object... params) {
		
		success = false;
		
		String id = "";
		
		// params[0] is cast to String without a check; an empty id stops here with UNDEFINED,
		// while passing no parameter at all leaves id empty and still sends the request.
		if(params.length > 0){
			id = (String) params[0];
			if(id.length() == 0){
				
				responseError = PrivavanError.UNDEFINED;
				return null;
			}
		}
		
		HttpGet request = new HttpGet("https://server.example/users/" + id);
		request.addHeader("Accept", "application/json");
		
		try {
			
			// execute the request
			response = PrivavanApi.INSTANCE.executeAuthorizedRequest(request);
			int status = response.getStatusLine().getStatusCode();
			if(status == 200){
				
				// success is set only after parseResponse returns, so an I/O or JSON failure there
				// leaves it false and is reported by the catches below.
				parseResponse();
				success = true;
				responseError = PrivavanError.NO_ERROR;
				
			} else if (status == 400){
				// 400, 404 and any other status all end as UNDEFINED; the branches differ only in
				// the case they test.
				responseError = PrivavanError.UNDEFINED;
			} else if (status == 404){
				responseError = PrivavanError.UNDEFINED;
			} else {
				responseError = PrivavanError.UNDEFINED;
			}
			
		} catch (UnknownHostException e) {
			Log.d(getClass().getSimpleName(), "Couldn't reach server. No internet? " + e.getMessage());
			responseError = PrivavanError.NO_CONNECTION;
			
		} catch(IOException e){
			Log.d(getClass().getSimpleName(), "TIMEOUT Couldn't reach server. Slow internet? " + e.getMessage());
			responseError = PrivavanError.REQUEST_TIMEOUT_ERROR;
			
		} catch (Exception e) {
			Log.d(this.getClass().getSimpleName(), "Error sending or parsing request: " + e.getMessage());
			responseError = PrivavanError.UNDEFINED;
		}
		return null;
	}
	@Override
	public void onPostExecute(Void v){
		
		// callback is used without a null check, so one must be supplied to the constructor.
		callback.onPrivavanGetUserByIdResponse(success, responseError, user);
	}
	
	private void parseResponse() throws IOException, JSONException {
		String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
		JSONObject jsonObject = new JSONObject(responseStr);
		user = new User(jsonObject);
	}

}
