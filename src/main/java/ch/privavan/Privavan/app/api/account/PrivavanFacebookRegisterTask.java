/*
 * Registers a new account from Facebook credentials by posting the FacebookUser's JSON to the
 * external-register endpoint in the background. On HTTP 200 it stores the returned access token
 * and its expiry in Manager.getUserInfo(), in the same steps as the Facebook login task. Failures
 * map to Facebook-registration errors for 409 and 400, and otherwise to connection, timeout or
 * UNDEFINED errors. onPostExecute reports the flag and the error to the callback, if one was
 * given.
 */
package ch.privavan.Privavan.app.api.account;

import android.os.AsyncTask;
import android.util.Log;

import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.FacebookUser;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PrivavanFacebookRegisterTask extends AsyncTask<Void, Void, Boolean> {

	public interface Callback {
		public void onPrivavanFacebookRegisterResponse(boolean success, PrivavanError responseError);
	}
	
	private static final String ACCESS_TOKEN = "access_token";
	private static final String EXPIRES_IN = "expires_in";
	/**
	 * With zero months added, the stored refresh expiry is just the registration time minus 20
	 * seconds.
	 */
	private static final int REFRESH_TOKEN_VALIDITY_MONTHS = 0;
	private Callback callback;
	
	private FacebookUser fbUser;
	private boolean success;
	/**
	 * Overwritten on every path of doInBackground, including each catch.
	 */
	private PrivavanError responseError = PrivavanError.NO_ERROR;
	private HttpResponse response;
	
	public PrivavanFacebookRegisterTask(Callback callback, FacebookUser fbUser){
		this.callback = callback;
		this.fbUser = fbUser;
	}
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		
		HttpPost request = new HttpPost("http://server.example/ExternalRegisterFacebook");
		success = false;
		
		try {
			
			// Building the body inside the try means a null fbUser or a failing getJsonObject ends
			// in the generic catch as UNDEFINED instead of stopping the task.
			StringEntity se 			= new StringEntity(fbUser.getJsonObject().toString());
			request.setHeader("Accept", "application/json");
			request.setHeader("Content-type", "application/json");
			request.setEntity(se);
			
			response = PrivavanApi.INSTANCE.executeRequest(request);
			int status = response.getStatusLine().getStatusCode();
			if(status == 200){
				responseError = PrivavanError.NO_ERROR;
				
				// get access tokens
				String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
				JSONObject jsonObject = new JSONObject(responseStr);
				
				String accessToken = jsonObject.getString(ACCESS_TOKEN);
				int expiresIn 			= jsonObject.getInt(EXPIRES_IN);
				Manager.getUserInfo().setAccessToken(accessToken);
				// The refresh token is stored as an empty string; only its expiry is computed
				// below.
				Manager.getUserInfo().setRefreshToken("");
				
				// get expiration time
				Calendar expDate 		= Calendar.getInstance();
				// E.g. expires_in 86400 sets the access expiry one day after the current device
				// time.
				expDate.add(Calendar.SECOND, expiresIn);
				Manager.getUserInfo().setAccessTokenExpiration(expDate);
				Calendar refreshExpDate = Calendar.getInstance();
				refreshExpDate.add(Calendar.MONTH, REFRESH_TOKEN_VALIDITY_MONTHS);
				// make refresh expire earlier
				refreshExpDate.add(Calendar.SECOND, -20);
				
				Manager.getUserInfo().setRefreshTokenExpiration(refreshExpDate);
				success = true;
				
			} else if(status == 409){
				// 409 is reported as FB_REGISTRATION_CONFLICT_USER_ALREADY_REGISTERED, so callers
				// can tell it apart from the generic 400 case.
				responseError = PrivavanError.FB_REGISTRATION_CONFLICT_USER_ALREADY_REGISTERED;
			} else if (status == 400){
				responseError = PrivavanError.FB_REGISTRATION_ERROR;
			} else {
				responseError = PrivavanError.UNDEFINED;
			}
			
		} 
		catch (UnknownHostException e){
			Log.d(getClass().getSimpleName(), "Couldn't reach server. No internet? " + e.getMessage());
			responseError = PrivavanError.NO_CONNECTION;
		}
		catch(IOException e){
			Log.d(getClass().getSimpleName(), "TIMEOUT Couldn't reach server. Slow internet? " + e.getMessage());
			// Placed after the UnknownHostException catch, so only I/O failures other than name
			// resolution land here as timeouts.
			responseError = PrivavanError.REQUEST_TIMEOUT_ERROR;
		} catch (Exception e) {
			Log.d(getClass().getSimpleName(), "Error sending or parsing request: " + e.getMessage());
			responseError = PrivavanError.UNDEFINED;
		} 
		return success;
	}
	
	@Override
	public void onPostExecute(Boolean success){
		// Runs on the UI thread after doInBackground; the boolean parameter is the value
		// doInBackground returned.
		if(callback != null){
			callback.onPrivavanFacebookRegisterResponse(success, responseError);
		}
	}

}
