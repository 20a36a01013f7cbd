/*
 * Asks the server for the web address of the forgot-password page with a GET on a path taken from
 * a string resource, and returns the Url field of the JSON reply. doInBackground fills the fields
 * success, responseError and pwUrlString, and onPostExecute forwards them to the callback. The
 * HttpResponse returned from doInBackground is passed along but never read. A failure at any step
 * leaves success false and the URL empty.
 */
package ch.privavan.Privavan.app.api.account;

import android.os.AsyncTask;
import android.util.Log;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.PrivavanApplication;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivavanGetForgotPasswordUrlTask extends AsyncTask<Object, Integer, HttpResponse>{

	public interface Callback{
		public void onPrivavanGetForgotPasswordResponse(boolean success, PrivavanError responseError, String url);
	}
	private Callback callback;
	
	private HttpResponse response;
	private boolean success = false;
	private PrivavanError responseError = PrivavanError.NO_ERROR;
	/**
	 * Stays empty unless the Url field was parsed, so callers receive "" on every failure.
	 */
	private String pwUrlString = "";
	
	public PrivavanGetForgotPasswordUrlTask(Callback callback){
		this.callback = callback;
	}
	@Override
	protected HttpResponse doInBackground(Object... params) {
		// The resource value is appended to the host with no separator added, so it has to supply
		// its own leading slash.
		String forgotPassword = "http://server.example" + PrivavanApplication.getmContext().getString(R.string.forgot_password_url);
		Log.i("REQUEST URL: ", forgotPassword);
		HttpGet request = new HttpGet(forgotPassword);
		
		try {
			this.response = PrivavanApi.INSTANCE.executeRequest(request);
		} catch (UnknownHostException e) {
			
			Log.d(this.getClass().getSimpleName(), "Couldn't reach server. No internet? " + e.getMessage());
			responseError = PrivavanError.NO_CONNECTION;
			// Returning early skips status handling, but onPostExecute still runs and reports the
			// error set here.
			return null;
		} catch (IOException e) {
			Log.d(this.getClass().getSimpleName(), "TIMEOUT Couldn't reach server. Slow internet? " + e.getMessage());
			responseError = PrivavanError.REQUEST_TIMEOUT_ERROR;
			return null;
		} catch (Exception e) {
			Log.d(this.getClass().getSimpleName(), "Error sending register request: " + e.getMessage());
			responseError = PrivavanError.UNDEFINED;
			return null;
		}
		
		int status = this.response.getStatusLine().getStatusCode();
		if(status == 200){
			try {
				String responseStr = EntityUtils.toString(this.response.getEntity(), "UTF-8");
				JSONObject jsonObj = new JSONObject(responseStr);
				// getString throws JSONException when Url is absent; success is set only after it,
				// so that case reports UNDEFINED with success false.
				pwUrlString = jsonObj.getString("Url");
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
				responseError = PrivavanError.UNDEFINED;
			} catch (JSONException e) {
				e.printStackTrace();
				responseError = PrivavanError.UNDEFINED;
			}
			
			
		} else if (status == 400){
			Log.d(this.getClass().getSimpleName(), "Can't fetch get forgot pw url. " + this.response.getStatusLine().getReasonPhrase());
			// Only 400 has its own error here; any other non-200 status is logged with its reason
			// phrase and reported as UNDEFINED.
			responseError = PrivavanError.BAD_REQUEST;
		} else {
			Log.d(this.getClass().getSimpleName(), "Received error code " + status + ", " + this.response.getStatusLine().getReasonPhrase());
			responseError = PrivavanError.UNDEFINED;
		}
		return this.response;

	}
	
	@Override
	public void onPostExecute(HttpResponse result){
		// The result argument is ignored; everything the callback gets comes from the fields.
		if(callback != null){
			callback.onPrivavanGetForgotPasswordResponse(success, responseError, pwUrlString);
		}
	}

}
