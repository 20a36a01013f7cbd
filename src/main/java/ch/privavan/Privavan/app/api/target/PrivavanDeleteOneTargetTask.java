/*
 * Sends one authorized HTTP DELETE for a target's id and reports the outcome to its callback on
 * the UI thread through onPostExecute. doInBackground builds the request, executes it through
 * executeAuthorizedRequest on the PrivavanApi singleton, and maps the result to a success flag and
 * a PrivavanError. Only status 200 counts as success. A null target, or a target without an id,
 * skips the request and reports UNDEFINED.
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
import org.apache.http.client.methods.HttpDelete;

/**
 *	Task that deletes a target from the server
 *
 */

public class PrivavanDeleteOneTargetTask extends AsyncTask<Object, Void, Void> {
	
	private boolean success = false;
	private PrivavanError responseError;
	private Callback callback;
	private HttpResponse response;
	private Target target;

	public PrivavanDeleteOneTargetTask(Callback callback, Target target) {
		this.callback = callback;
		this.target = target;
	}
	
	@Override
	protected Void doInBackground(Object... params) {		
		if (target != null && target.getId()!= null) {
			
			// The id is the only variable part of the path, so a target with id 42 is deleted at
			// /targets/42.
			String requestUrl =  "/targets/" + target.getId();
			HttpDelete request = new HttpDelete("https://backend.example" + requestUrl);
			request.addHeader("Accept", "application/json");

			try {				
				response = PrivavanApi.INSTANCE.executeAuthorizedRequest(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					this.success = true;
					this.responseError = PrivavanError.NO_ERROR;
				} else {
					this.responseError = PrivavanError.UNDEFINED;
					this.success = false;
				}
			} catch (UnknownHostException e) {
				// UnknownHostException is caught before IOException because it is a subclass; in
				// the reverse order its catch would be unreachable and would not compile, and the
				// NO_CONNECTION case would be lost.
				Log.d(getClass().getSimpleName(),"Couldn't reach server. No internet? " + e.getMessage());
				this.responseError = PrivavanError.NO_CONNECTION;
			} catch (IOException e) { // including SocketTimeoutException
				Log.d(getClass().getSimpleName(),"TIMEOUT Couldn't reach server. Slow internet? " + e.getMessage());
				this.responseError = PrivavanError.REQUEST_TIMEOUT_ERROR;
			} catch (Exception e) {
				Log.d(getClass().getSimpleName(), "Error sending or parsing request: " + e.getMessage());
				// Any other exception ends as UNDEFINED. success stays at its initial false in
				// every catch, because it is set true only after a 200.
				this.responseError = PrivavanError.UNDEFINED;
			}
		} else{
            this.success = false;
            this.responseError = PrivavanError.UNDEFINED;
		}
		return null;
	}
	
	@Override
	public void onPostExecute(Void v) {
		callback.onPrivavanDeleteOneTargetResponse(success, responseError);
	}
	
	public interface Callback {
		public void onPrivavanDeleteOneTargetResponse(boolean success, PrivavanError error);
	}
}
