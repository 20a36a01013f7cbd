package ch.privavan.Privavan.app.api.account;

import android.os.AsyncTask;
import android.util.Log;

import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.manager.Manager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Provides login / password authentication or an automatic login using the refresh token.
 * The Callback will get 
 * - onPrivavanLoginResponse(boolean success, PrivavanError error)
 *
 */
public class PrivavanLoginTask extends AsyncTask<Void, Void, Boolean> {
	
	/**
	 * Used only to compute a local expiry for the refresh token, because the response gives no
	 * lifetime for it. Logging in on 31 January gives 30 April (Calendar clamps to the month's
	 * last day), minus 20 seconds.
	 */
	private static final int REFRESH_TOKEN_VALIDITY_MONTHS = 3;
	
	private static final String ACCESS_TOKEN = "access_token";
	private static final String REFRESH_TOKEN = "refresh_token";
	private static final String EXPIRES_IN = "expires_in";
	
	public interface Callback {
		public void onPrivavanLoginResponse(boolean loginSuccess, PrivavanError error);
	}
	
    private Callback callback;
    private String name;
    private String password;
	private boolean success;
	private HttpResponse response;
    private PrivavanError responseError = PrivavanError.NO_ERROR;

	/**
	 * This constructor leaves name null, which makes doInBackground take the refresh-token path
	 * instead of a password login.
	 */
	public PrivavanLoginTask(Callback callback) {
		this.callback = callback;
	}
    
	public PrivavanLoginTask(String name, String password, Callback callback) {
        this.name = name;
        this.password = password;
        this.callback = callback;
    }
 
    @Override
    protected Boolean doInBackground(Void... params) {
		// Starts false so that any path that never reaches parseResponse reports failure.
		success = false;
    	HttpPost request = new HttpPost("https://backend.example/account/signin");
    	request.setHeader("Content-Type", "application/x-www-form-urlencoded");
    	request.addHeader("Accept", "application/json");
    	
    	// login or refresh token request?
    	if(name == null) {	// automatic login (refresh token request)
    		// If the refresh token is empty, no request is sent and the task returns false while
    		// responseError is still NO_ERROR.
    		String refreshToken = Manager.getUserInfo().getRefreshToken();
    		if(refreshToken.length() > 0){	// TODO log error if refresh token is not valid?
    			String paramsStr;
				try {
					// Every value is URL-encoded because the body is form-urlencoded. A token
					// holding '&' or '=' would otherwise split into extra parameters.
					paramsStr = String.format("client_id=%s&grant_type=refresh_token&refresh_token=%s", 
							URLEncoder.encode("YOUR_CLIENT_ID", "UTF-8"),
							URLEncoder.encode(refreshToken, "UTF-8"));
					HttpEntity entity = new StringEntity(paramsStr);
					request.setEntity(entity);
					
					response = doLoginRequest(request);
					success = this.parseResponse(response);
				} catch (UnsupportedEncodingException e) {
					responseError = PrivavanError.UNDEFINED;
					success = false;
					Log.d(getClass().getSimpleName(), "Error sending login request: " + e.getMessage() );
				}
    		}
    		return success;
    		
    	} else {	// normal login 
			try {
				// Name and password are encoded for the same reason, so characters like '&' in a
				// password cannot break the form body.
				String paramsStr = String.format("client_id=%s&grant_type=password&username=%s&password=%s", 
						URLEncoder.encode("YOUR_CLIENT_ID", "UTF-8"),
						URLEncoder.encode(name, "UTF-8"),
						URLEncoder.encode(password, "UTF-8"));
				
				HttpEntity entity = new StringEntity(paramsStr);
				request.setEntity(entity);
				
				response = doLoginRequest(request);
				success = this.parseResponse(response);
			} catch (UnsupportedEncodingException e) {
				success = false;
				Log.d(getClass().getSimpleName(), "Error sending login request: " + e.getMessage() );
			}
			return success;
    	}
    }
 
    /*
     * report the result to the callback
     */
    @Override
    public void onPostExecute(final Boolean success) {
        if(callback != null)
        	callback.onPrivavanLoginResponse(success, responseError);
    }
    
    /*
     * sends the request and returns the response, handle exceptions
     */
    private HttpResponse doLoginRequest(HttpPost request) {
		// Cleared first so that a failed call returns null. parseResponse treats null as failure
		// and keeps the error set by the catch below.
		response = null;
		// UnknownHostException is a subclass of IOException, so it must be caught first or a
		// missing connection would be reported as a timeout.
		try {
			response = PrivavanApi.INSTANCE.executeRequest(request);
			
		} catch (UnknownHostException e) {
			Log.d(getClass().getSimpleName(), "Couldn't reach server. No internet? " + e.getMessage() );
			responseError = PrivavanError.NO_CONNECTION; 
		
		} catch (IOException e) {
			Log.d(getClass().getSimpleName(), "TIMEOUT Couldn't reach server. Slow internet? " + e.getMessage() );
			responseError = PrivavanError.REQUEST_TIMEOUT_ERROR;
			
		} catch (Exception e) {
			Log.d(getClass().getSimpleName(), "Error sending login request: " + e.getMessage() );
			responseError = PrivavanError.UNDEFINED; 
		}
		return response;
    }
    
    /*
     * parses the response, checks for errors
     */
    private boolean parseResponse(HttpResponse rsp) {
		boolean parsed = false;
		
		// A null response means doLoginRequest has already set responseError, so nothing more is
		// done here.
		if(rsp != null) {
			int status = rsp.getStatusLine().getStatusCode();
			if(status == 200){
				try {
					// Every key is read before any is stored, so a response missing one leaves the
					// stored tokens as they were, and the method returns false.
					String responseStr = EntityUtils.toString(rsp.getEntity(), "UTF-8");
					JSONObject jsonObject = new JSONObject(responseStr);
					
					// get and store the received user token data
					String accessToken = jsonObject.getString(ACCESS_TOKEN);
					String refreshToken = jsonObject.getString(REFRESH_TOKEN);
					int expiresIn = jsonObject.getInt(EXPIRES_IN);	// expires in x seconds
					Manager.getUserInfo().setAccessToken(accessToken);
					Manager.getUserInfo().setRefreshToken(refreshToken);
					
					Calendar expDate = Calendar.getInstance();
					// expires_in is in seconds, so 3600 gives an expiry one hour from now.
					expDate.add(Calendar.SECOND, expiresIn);
					Manager.getUserInfo().setAccessTokenExpiration(expDate);
					
					// store exp. date of the refresh token
					Calendar refreshExpDate = Calendar.getInstance();
					refreshExpDate.add(Calendar.MONTH, REFRESH_TOKEN_VALIDITY_MONTHS);
					refreshExpDate.add(Calendar.SECOND, -20);	// reduce by 20 seconds to avoid expiration problems
					Manager.getUserInfo().setRefreshTokenExpiration(refreshExpDate);
					
					parsed = true;
					
				} catch(Exception e) {
					responseError = PrivavanError.UNDEFINED;
					Log.d(getClass().getSimpleName(), "Couldn't successfully parse the login response. Error: "+ e.getMessage());
				}
				
			} else if (status == 400) {
				// A refused grant (400) is reported to the callback as a wrong name or password;
				// any other status, such as a server error, as UNDEFINED.
				responseError = PrivavanError.WRONG_NAME_OR_PASSWORD;
			} else {
				responseError = PrivavanError.UNDEFINED;
			}
		}
		return parsed;
    }
}
