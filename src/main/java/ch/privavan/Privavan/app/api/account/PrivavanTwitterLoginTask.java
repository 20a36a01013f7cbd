/*
 * Posts a Twitter user as JSON to the external login endpoint and, on a 200 reply, stores the
 * returned access token and its expiration in the user info reached through Manager.
 * doInBackground sets success and responseError on each path, and onPostExecute passes them to the
 * callback on the UI thread. The refresh token is stored empty with an expiration already in the
 * past, so no refresh token is kept for this account.
 */
package ch.privavan.Privavan.app.api.account;

import android.os.AsyncTask;
import android.util.Log;

import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.TwitterUser;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Provides login using a Twitter account.
 * The Callback will get 
 * - onPrivavanTwitterLoginResponse(boolean success, PrivavanError error)
 *
 */
public class PrivavanTwitterLoginTask extends AsyncTask<Void, Void, Boolean> {
	
	/**
	 * With 0 months, the refresh expiration stored below is the current time minus 20 seconds,
	 * already passed when it is stored.
	 */
	private static final int REFRESH_TOKEN_VALIDITY_MONTHS = 0;	// no refresh token for Twitter
	
	private static final String ACCESS_TOKEN = "access_token";
	private static final String EXPIRES_IN = "expires_in";
	
	public interface Callback {
		public void onPrivavanTwitterLoginResponse(boolean loginSuccess, PrivavanError error);
	}
	
    private Callback callback;
    private TwitterUser twUser;
	private boolean success;
	private HttpResponse response;
    /**
     * Stays NO_ERROR only when a 200 reply parses fully; every other outcome overwrites it.
     */
    private PrivavanError responseError = PrivavanError.NO_ERROR;

    
	/**
	 * twUser must not be null; otherwise doInBackground throws inside its try and reports
	 * UNDEFINED.
	 */
	public PrivavanTwitterLoginTask(Callback callback, TwitterUser twUser) {
		this.callback = callback;	
		this.twUser = twUser;
	}
 
    @Override
    protected Boolean doInBackground(Void... params) {
    		
    	HttpPost request = new HttpPost("https://backend.example/ExternalLoginTwitter");
		success = false;
		try {
			StringEntity se = new StringEntity(twUser.getJsonObject().toString());
			request.setHeader("Accept", "application/json");
	        request.setHeader("Content-type", "application/json");
	        request.setEntity(se);
			
			response = PrivavanApi.INSTANCE.executeRequest(request);
			
			int status = response.getStatusLine().getStatusCode();
			if(status == 200){
				responseError = PrivavanError.NO_ERROR;
				
				// Both keys are read before anything is stored, so a body missing access_token or
				// expires_in leaves user info unchanged, and the catch replaces the NO_ERROR set
				// above with UNDEFINED. An IOException while reading the body is reported as
				// REQUEST_TIMEOUT_ERROR.
				String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
				JSONObject jsonObject = new JSONObject(responseStr);
				
				// get and store the received user token data
				String accessToken = jsonObject.getString(ACCESS_TOKEN);
				int expiresIn = jsonObject.getInt(EXPIRES_IN);	// expires in x seconds
				Manager.getUserInfo().setAccessToken(accessToken);
				// Storing an empty string makes the length check in PrivavanLoginTask skip the
				// refresh request for Twitter accounts.
				Manager.getUserInfo().setRefreshToken("");	// no refresh token for Twitter
				
				Calendar expDate = Calendar.getInstance();
				// Example: expires_in 3600 gives an access expiration one hour after the device
				// clock at parse time.
				expDate.add(Calendar.SECOND, expiresIn);
				Manager.getUserInfo().setAccessTokenExpiration(expDate);
				
				// store exp. date of the refresh token
				Calendar refreshExpDate = Calendar.getInstance();
				refreshExpDate.add(Calendar.MONTH, REFRESH_TOKEN_VALIDITY_MONTHS);
				// With 0 months this is now minus 20 seconds: a login at 12:00:00 stores 11:59:40.
				refreshExpDate.add(Calendar.SECOND, -20);	// reduce by 20 seconds to avoid expiration problems
				Manager.getUserInfo().setRefreshTokenExpiration(refreshExpDate);
				success = true;
				
			
			} else if(status == 409){
				success = false;
				responseError = PrivavanError.LOGIN_CONFLICT_NO_USER;

			} else if(status == 400){
				success = false;
				responseError = PrivavanError.LOGIN_ERROR;
				
			} else {
				// success stays false from its reset at the top of the method.
				responseError = PrivavanError.UNDEFINED;
			}
			
		} catch (UnknownHostException e) {
			// This clause must precede the IOException one, because UnknownHostException is its
			// subclass.
			Log.d(getClass().getSimpleName(), "Couldn't reach server. No internet? " + e.getMessage() );
			responseError = PrivavanError.NO_CONNECTION; 
			
		} catch (IOException e) {
			Log.d(getClass().getSimpleName(), "TIMEOUT Couldn't reach server. Slow internet? " + e.getMessage() );
			responseError = PrivavanError.REQUEST_TIMEOUT_ERROR;
			
		} catch (Exception e){
			Log.d(getClass().getSimpleName(), "Error sending or parsing request: " +e.getMessage());
			responseError = PrivavanError.UNDEFINED; 
		}
		return success;
    }
 
    /*
     * report the result to the callback
     */
    @Override
    public void onPostExecute(final Boolean success) {
        // A null callback is allowed; the result is then dropped.
        if(callback != null)
        	callback.onPrivavanTwitterLoginResponse(success, responseError);
    }
}
