/*
 * Sends one authorized request on a background thread and records whether its status matched the
 * one the subclass passed in. The subclass builds the request in request(), which runs inside the
 * try, so a failure while building is reported as UNDEFINED. The subclass then reads success and
 * responseError in its onPostExecute.
 */
package ch.privavan.Privavan.app.api.target;

import android.os.AsyncTask;
import android.util.Log;

import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 *	Base of the tasks that send one authorized request about a target and read only its status:
 *	the subclass gives the request and the status that means success, and calls its callback.
 *
 */

public abstract class PrivavanTargetRequestTask extends AsyncTask<Object, Void, Void> {

	protected boolean success = false;
	protected PrivavanError responseError;
	/**
	 * Exact status that counts as success, e.g. 201 for posting a comment; any other status gives
	 * UNDEFINED.
	 */
	private int expectedStatus;

	protected PrivavanTargetRequestTask(int expectedStatus) {
		this.expectedStatus = expectedStatus;
	}

	protected abstract HttpUriRequest request() throws Exception;

	@Override
	protected Void doInBackground(Object... params) {
		try {
			HttpUriRequest request = request();
			request.addHeader("Accept", "application/json");
			HttpResponse response = PrivavanApi.INSTANCE.executeAuthorizedRequest(request);
			if (response.getStatusLine().getStatusCode() == expectedStatus) {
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
}
