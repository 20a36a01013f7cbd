/*
 * Registers a new account from a Twitter user by posting its JSON, and on a 200 reply logs the
 * user in at once by storing the returned access token and its expiration in the user info reached
 * through Manager. doInBackground sets success and responseError, and onPostExecute passes both to
 * the callback on the UI thread. Status 409 and 400 each map to their own registration error, and
 * network failures map to connection or timeout errors.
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
 * Provides registration using a Twitter account.
 * The Callback will get 
 * - onPrivavanTwitterRegisterResponse(boolean success, PrivavanError error)
 *
 */
public class PrivavanTwitterRegisterTask extends AsyncTask<Void, Void, Boolean> {
	
	/**
	 * 0 months makes the stored refresh expiration 20 seconds before the moment of registration.
	 */
	private static final int REFRESH_TOKEN_VALIDITY_MONTHS = 0;	// no refresh token for Twitter
	
	private static final String ACCESS_TOKEN = "access_token";
	private static final String EXPIRES_IN = "expires_in";
	
	public interface Callback {
		public void onPrivavanTwitterRegisterResponse(boolean registerSuccess, PrivavanError error);
	}
	
    private Callback callback;
    private TwitterUser twUser;
	private boolean success;
	private HttpResponse response;
    /**
     * NO_ERROR reaches the callback only after a 200 reply whose body parses fully.
     */
    private PrivavanError responseError = PrivavanError.NO_ERROR;

    
	/**
	 * A null twUser makes doInBackground throw inside its try, which reports UNDEFINED.
	 */
	public PrivavanTwitterRegisterTask(Callback callback, TwitterUser twUser) {
		this.callback = callback;	
		this.twUser = twUser;
	}
 
    @Override
    protected Boolean doInBackground(Void... params) {
    		
    	HttpPost request = new HttpPost("https://backend.example/ExternalRegisterTwitter");
		success = false;
		try {
			StringEntity se = new StringEntity(twUser.getJsonObject().toString());
			request.setHeader("Accept", "application/json");
	        request.setHeader("Content-type", "application/json");
	        request.setEntity(se);
			
			response = PrivavanApi.INSTANCE.executeRequest(request);
			
			int status = response.getStatusLine().getStatusCode();
			if(status == 200){
				// Set before parsing; if the body cannot be read or lacks a key, a catch below
				// overwrites it and success stays false.
				responseError = PrivavanError.NO_ERROR;
				
				String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
				JSONObject jsonObject = new JSONObject(responseStr);
				
				// get and store the received user token data
				String accessToken = jsonObject.getString(ACCESS_TOKEN);
				// access_token and expires_in are both read before any store, so a partial body
				// changes nothing in user info.
				int expiresIn = jsonObject.getInt(EXPIRES_IN);	// expires in x seconds
				Manager.getUserInfo().setAccessToken(accessToken);
				// An empty refresh token makes the refresh path in PrivavanLoginTask send no request.
				Manager.getUserInfo().setRefreshToken("");	// no refresh token for Twitter
				
				Calendar expDate = Calendar.getInstance();
				// Example: expires_in 1800 stores an access expiration 30 minutes after the
				// current device time.
				expDate.add(Calendar.SECOND, expiresIn);
				Manager.getUserInfo().setAccessTokenExpiration(expDate);
				
				// store exp. date of the refresh token
				Calendar refreshExpDate = Calendar.getInstance();
				refreshExpDate.add(Calendar.MONTH, REFRESH_TOKEN_VALIDITY_MONTHS);
				// At 0 months this gives now minus 20 seconds, so a registration at 09:00:00
				// stores 08:59:40.
				refreshExpDate.add(Calendar.SECOND, -20);	// reduce by 20 seconds to avoid expiration problems
				Manager.getUserInfo().setRefreshTokenExpiration(refreshExpDate);
				success = true;
				
			
			} else if(status == 409){
				success = false;
				// 409 means the Twitter account is already registered.
				responseError = PrivavanError.TW_REGISTRATION_CONFLICT_USER_ALREADY_REGISTERED;

			} else if(status == 400){
				success = false;
				responseError = PrivavanError.TW_REGISTRATION_ERROR;
				
			} else {
				// Any other status, such as 500, leaves success false from its reset at the top.
				responseError = PrivavanError.UNDEFINED;
			}
			
		} catch (UnknownHostException e) {
			// Kept above the IOException clause since UnknownHostException extends IOException;
			// reversing them would not compile.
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
        // With a null callback the outcome is silently dropped.
        if(callback != null)
        	callback.onPrivavanTwitterRegisterResponse(success, responseError);
    }
}
