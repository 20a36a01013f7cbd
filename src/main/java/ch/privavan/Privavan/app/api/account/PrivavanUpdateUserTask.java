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
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Class to update the current user account
 * The Callback will get
 * - onPrivavanUpdateUserResponse(boolean success, PrivavanError error)
 *
 */
public class PrivavanUpdateUserTask extends AsyncTask<Object, Void, Void> {

	private Callback callback;
	private User user;
	private boolean success = false;
	
	/**
	 * Defaults to false, so no image is sent unless setUpdateImage(true) is called.
	 */
	private boolean updateImage = false;
	
	private HttpResponse response;
	private PrivavanError responseError;
	
	// the callback interface
	public interface Callback {    
		public void onPrivavanUpdateUserResponse(boolean updateSuccess, PrivavanError error);
	}

	/*
	 * Constructor
	 */
	public PrivavanUpdateUserTask(Callback callback) {
		this.callback = callback;
	}
	
	/*
	 * Flag that decides if we upload and update the current user image.
	 */
	public void setUpdateImage(boolean doUpdate){
		// Must be called before execute, because doInBackground reads the flag when it runs.
		this.updateImage = doUpdate;
	}
	
	/*
	 * The async task
	 */
    @Override
    protected Void doInBackground(Object... params) {
		// params[0] must be a User. With no argument or a different type, the task throws before the
		// null check.
		success = false;
		
		// our User item to update with new data
		user = (User)params[0];
		if(user == null){	// ensure that the user isn't null
			Log.e(getClass().getSimpleName(), "User null. Can't proceed.");
			responseError = PrivavanError.UNDEFINED;
			return null;
		}
		
		// build a patch request with the new account data
		HttpPatch request = new HttpPatch("https://backend.example/account");
		
		// build the multi-part message using the app user data
		MultipartEntityBuilder mpBuilder = MultipartEntityBuilder.create();
		mpBuilder.setCharset(MIME.UTF8_CHARSET);
		mpBuilder.addTextBody("UserName", user.getUserName());
		mpBuilder.addTextBody("Email", user.getEmail());
		// The password part is sent only when non-empty, so leaving the field blank sends no
		// password at all.
		if((user.getPassword() != null) && (user.getPassword().length() > 0)){
			mpBuilder.addTextBody("Password", user.getPassword());
		}
		
		// add an image only if the corresponding flag is set
		if(updateImage){
			Bitmap bitmap = user.getImage();
			if(bitmap != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// JPEG quality 70 keeps the upload smaller than the quality-100 image used at
				// registration.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
				byte[] data = bos.toByteArray();
				mpBuilder.addBinaryBody("Image", data, ContentType.create("image/jpeg"), "user_pic.jpg");
			}
		}
		
        HttpEntity entity = mpBuilder.build();
        request.setEntity(entity);

		try {
			// The request is an authorized PATCH, unlike registration, which sends no
			// authorization.
			response = PrivavanApi.INSTANCE.executeAuthorizedRequest(request);
			int status = response.getStatusLine().getStatusCode();
			
			if(status == 200){
				success = true;
				responseError = PrivavanError.NO_ERROR;
			
			} else if(status == 406){
				Log.d(getClass().getSimpleName(), "Error " + status);
				responseError = PrivavanError.UNDEFINED; 
				
			} else {
				Log.d(getClass().getSimpleName(), "Error " + status + ". Internal server error.");
				responseError = PrivavanError.UNDEFINED;
			}
			
		} catch (UnknownHostException e) {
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
        // There is no null check here, so the callback given to the constructor must be non-null.
        callback.onPrivavanUpdateUserResponse(success, responseError);
    }
}
