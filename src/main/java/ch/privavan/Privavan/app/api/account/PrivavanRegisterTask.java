package ch.privavan.Privavan.app.api.account;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.model.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/*
 * Class to register a new user
 * Provides a Callback with one feedback method:
 *   - onPrivavanRegisterResponse(boolean success, PrivavanError error)
 */
public class PrivavanRegisterTask extends AsyncTask<Object, Integer, HttpResponse> {
	private HttpResponse response;
	private boolean success;
	private PrivavanError responseError = PrivavanError.NO_ERROR;

	// the callback interface
	public interface Callback {
		public void onPrivavanRegisterResponse(boolean registerSuccess, PrivavanError error);
	}
	private Callback callback;
	
	/*
	 * Constructor
	 */
	public PrivavanRegisterTask(Callback callback){	
		this.callback = callback;
	}
	
	@Override
	protected HttpResponse doInBackground(Object... params) {
		
		// the user to register
		User user = (User)params[0];
		// params[0] must be a User. With no argument or a different type, the task throws before any
		// error handling runs.
		if(user == null) {
			responseError = PrivavanError.UNDEFINED;
			return null;
		}
		
		HttpPost request = new HttpPost("https://backend.example/account");
		request.setHeader("Accept", "application/json");
		
		// build the multi-part message using the app user data
		MultipartEntityBuilder mpBuilder = MultipartEntityBuilder.create();
		mpBuilder.setCharset(MIME.UTF8_CHARSET);
		// Each text part is declared as UTF-8 so that non-ASCII names, passwords and emails arrive
		// unchanged.
		ContentType contentType = ContentType.DEFAULT_TEXT.withCharset(MIME.UTF8_CHARSET);
		mpBuilder.addTextBody("UserName", user.getUserName(), contentType);
		mpBuilder.addTextBody("Password", user.getPassword(), contentType);
		mpBuilder.addTextBody("Email", user.getEmail(), contentType);
		
		Bitmap bitmap = user.getImage();
		if(bitmap != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// JPEG quality 100 gives the largest upload. The update task uses 70 instead.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] data = bos.toByteArray();
			mpBuilder.addBinaryBody("Image", data, ContentType.create("image/jpeg"), "target_pic.jpg");
		}
		
        HttpEntity entity = mpBuilder.build();
        request.setEntity(entity);
		
		// send the request to the Privavan server
		try {
			this.response = PrivavanApi.INSTANCE.executeRequest(request);
	    	
		} catch (UnknownHostException e) {
			Log.d(getClass().getSimpleName(), "Couldn't reach server. No internet? " + e.getMessage() );
			responseError = PrivavanError.NO_CONNECTION; 
			// Each failure returns early, so the status check below only runs when a response
			// exists.
			return null;
			 
		} catch (IOException e) {		
			Log.d(getClass().getSimpleName(), "TIMEOUT Couldn't reach server. Slow internet? " + e.getMessage() );
			responseError = PrivavanError.REQUEST_TIMEOUT_ERROR;
			return null;
		
		} catch (Exception e) {
			Log.d(getClass().getSimpleName(), "Error sending register request: " + e.getMessage() );
			responseError = PrivavanError.UNDEFINED; 
			return null;
		}

		// parse the HTTP response and look for errors
		int status = this.response.getStatusLine().getStatusCode();
		// Only 201 counts as success. Success is read from responseError staying NO_ERROR, so
		// every other status must set an error here.
		if(status != 201) {
			if(status == 406) {
				responseError = PrivavanError.USER_OR_EMAIL_ALREADY_EXISTS;
			
			} else if(status == 403) {
				responseError = PrivavanError.EMAIL_EXISTS;
			
			} else {
				responseError = PrivavanError.UNDEFINED;
			}
		}
		
		return this.response;
	}

    /*
     * report the result to the callback
     */
	@Override
    public void onPostExecute(final HttpResponse rsp) {
        // The result is derived from responseError alone. The success field and the returned
        // response are not consulted.
        if(callback != null)
        	callback.onPrivavanRegisterResponse(responseError == PrivavanError.NO_ERROR, responseError);
    }
}
