/*
 * Sends a latitude, longitude and type to the server as JSON in an authorized POST, away from the
 * UI thread, and hands a success flag and a PrivavanError to the callback when done.
 * doInBackground assigns both fields on every path: a failed input check, a 200 or 204 reply, any
 * other status, or one of three exception kinds. onPostExecute then reports them unchanged.
 */
package ch.privavan.Privavan.app.api.account;

import android.os.AsyncTask;
import android.util.Log;

import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.model.UserPositionForPush;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/*
 * Class to send the user position to the server
 * Provides a Callback with one feedback method:
 *   - onPrivavanPostUserPositionResponse(boolean success, PrivavanError error)
 */
public class PrivavanPostUserPositionTask extends AsyncTask<Object, Void, Void> {

	private Callback callback;
	
	// the position to submit
	double latitude;
	/**
	 * Package-private and read only by doInBackground, which rejects a coordinate of exactly 0.
	 */
	double longitude;
	String type;
	
	private HttpResponse response;
	private boolean success = false;
	/**
	 * Starts null; each exit of doInBackground assigns it before onPostExecute reads it.
	 */
	private PrivavanError responseError;
	
	// the callback interface
	public interface Callback {
		public void onPrivavanPostUserPositionResponse(boolean success, PrivavanError error);
	}

	
	/*
	 * Constructor
	 */
	public PrivavanPostUserPositionTask(Callback callback, double latitude, double longitude, String type){	
		this.latitude  = latitude;
		this.longitude = longitude;
		this.type = type;
		this.callback = callback;
	}
	
	@Override
	protected Void doInBackground(Object... params) {
		success = false;
		
		// check latitude and longitude values
		if((latitude == 0) || (longitude == 0) || (type == null)){
			// A coordinate equal to 0 or a null type ends the task here with no request sent, so
			// the callback gets false with UNDEFINED.
			Log.e(getClass().getSimpleName(), "lat/long not valid = 0 or type is null. Can't proceed.");
			responseError = PrivavanError.UNDEFINED;
			return null;
		}
		
		// build HTTP request (POST) to submit the user position 
		HttpPost request = new HttpPost("https://backend.example/geo");
		
		// the request body holds the position and its type
		UserPositionForPush userPositionForPush = new UserPositionForPush(longitude + "", latitude + "", type);
		try {
			StringEntity se = new StringEntity(userPositionForPush.getJsonObject().toString());
			request.setHeader("Accept", "application/json");
	        request.setHeader("Content-type", "application/json");
	        request.setEntity(se);
			
			// Any exception from building or sending the request, or from reading the status,
			// lands in one of the catches below, leaving success false.
			response = PrivavanApi.INSTANCE.executeAuthorizedRequest(request);
			int status = response.getStatusLine().getStatusCode();
			
			// Only 200 and 204 count as success; every other status, including 201, is reported as
			// UNDEFINED.
			if( (status == 200) || (status == 204) ){
				success = true;
				responseError = PrivavanError.NO_ERROR;
			
			} else {
				responseError = PrivavanError.UNDEFINED;
			}

		// catch the exceptions that might occur
		} catch (UnknownHostException e) {
			// UnknownHostException is a subclass of IOException, so this clause must stay above
			// the IOException one or it would be unreachable and fail to compile.
			Log.d(getClass().getSimpleName(), "Couldn't reach server. No internet? " + e.getMessage() );
			responseError = PrivavanError.NO_CONNECTION; 
			
		} catch (IOException e) {
			Log.d(getClass().getSimpleName(), "TIMEOUT Couldn't reach server. Slow internet? " + e.getMessage() );
			responseError = PrivavanError.REQUEST_TIMEOUT_ERROR;
			
		} catch (Exception e){
			Log.d(getClass().getSimpleName(), "Error sending or parsing request: " +e.getMessage());
			responseError = PrivavanError.UNDEFINED; 
		}
		return null;
	}
 
    @Override
    public void onPostExecute(Void v) {
        // Unlike the other tasks' onPostExecute, this one has no null check, so the constructor
        // must get a non-null callback or this line throws on the UI thread.
        callback.onPrivavanPostUserPositionResponse(success, responseError);
    }
}
