/*
 * Uploads a new target as one multipart POST and turns the server's reply into the created Target.
 * doInBackground writes each text field as a UTF-8 part, the image as a JPEG part and the optional
 * file as a binary part, then sends the request through the authorized API client. Status 201 with
 * a parseable body means success, and 400 and every other outcome map to distinct PrivavanError
 * values.
 */
package ch.privavan.Privavan.app.api.target;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.model.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 *	Task that creates a new target (tag) on the server: its texts, category, position and media
 *  type as form fields, its image as "Image" and an optional media file as "Media".
 *  Returns a boolean flag, the Error and the created target.
 */
public class PrivavanPostTargetTask extends AsyncTask<Object, Void, Void> {

	public interface Callback {
		void onPrivavanPostTargetResponse(boolean success, PrivavanError error, Target target);
	}

	private Callback callback;

	private HttpResponse response;
	private boolean success = false;
	private PrivavanError responseError;
	private Target createdTarget;

	public PrivavanPostTargetTask(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Expects the target (texts, category, position, 3D model name), its image and its media type,
	 * optionally followed by the media file to upload with it.
	 */
	@Override
	protected Void doInBackground(Object... params) {
		success = false;
		// These casts run outside the try block, so params must hold a Target, a Bitmap and a
		// MediaType in this order; only a fourth value is optional.
		Target target = (Target) params[0];
		Bitmap image = (Bitmap) params[1];
		Target.MediaType mediaType = (Target.MediaType) params[2];
		File mediaFile = params.length > 3 ? (File) params[3] : null;

		HttpPost request = new HttpPost("https://backend.example/targets");

		MultipartEntityBuilder mpBuilder = MultipartEntityBuilder.create();
		// The builder and each text part both use UTF-8, so non-ASCII titles and descriptions are
		// sent as UTF-8.
		mpBuilder.setCharset(MIME.UTF8_CHARSET);
		ContentType contentType = ContentType.DEFAULT_TEXT.withCharset(MIME.UTF8_CHARSET);
		mpBuilder.addTextBody(Target.JSON_TITLE, target.getTitle(), contentType);
		mpBuilder.addTextBody(Target.JSON_HEADLINE, target.getHeadline(), contentType);
		mpBuilder.addTextBody(Target.JSON_DESC, target.getDescription(), contentType);
		// Coordinates are sent as text through Double.toString, e.g. 46.5 becomes 46.5.
		mpBuilder.addTextBody(Target.JSON_LAT, Double.toString(target.getLat()), contentType);
		mpBuilder.addTextBody(Target.JSON_LON, Double.toString(target.getLon()), contentType);
		mpBuilder.addTextBody(Target.JSON_ALT, Double.toString(target.getAlt()), contentType);
		mpBuilder.addTextBody(Target.JSON_TYPE, target.getType().toString(), contentType);
		mpBuilder.addTextBody(Target.JSON_CATEGORY, target.getCategoryAsString(), contentType);
		mpBuilder.addTextBody(Target.JSON_MEDIA_TYPE, mediaType.toString(), contentType);
		// A missing 3D model name is sent as an empty field rather than left out.
		mpBuilder.addTextBody(Target.JSON_MODEL_NAME_3D, target.getModelName3d() == null ? "" : target.getModelName3d(), contentType);
		mpBuilder.addTextBody(Target.JSON_PUBLISHED, target.getPublishedAsString(), contentType);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The bitmap is recompressed in memory to JPEG at quality 90, whatever its source, and
		// always sent as tag.jpg.
		image.compress(Bitmap.CompressFormat.JPEG, 90, bos);
		mpBuilder.addBinaryBody("Image", bos.toByteArray(), ContentType.create("image/jpeg"), "tag.jpg");
		if (mediaFile != null) {
			mpBuilder.addBinaryBody("Media", mediaFile, ContentType.DEFAULT_BINARY, mediaFile.getName());
		}

		HttpEntity entity = mpBuilder.build();
		request.setEntity(entity);
		request.addHeader("Accept", "application/json");
		try {
			response = PrivavanApi.INSTANCE.executeAuthorizedRequest(request);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 201) {
				// If this body is not a JSON object, the exception is caught below, which leaves
				// success false and the error UNDEFINED even though the server answered 201.
				createdTarget = new Target(new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8")));
				success = true;
				responseError = PrivavanError.NO_ERROR;
			} else if (statusCode == 400) {
				responseError = PrivavanError.BAD_REQUEST;
			} else {
				responseError = PrivavanError.UNDEFINED;
			}
		} catch (UnknownHostException e) {
			Log.d(getClass().getSimpleName(), "Couldn't reach server. No internet? " + e.getMessage());
			this.responseError = PrivavanError.NO_CONNECTION;
		} catch (IOException e) {
			Log.d(getClass().getSimpleName(), "TIMEOUT Couldn't reach server. Slow internet? " + e.getMessage());
			this.responseError = PrivavanError.REQUEST_TIMEOUT_ERROR;
		} catch (Exception e) {
			Log.d(getClass().getSimpleName(), "Error sending or parsing request: " + e.getMessage());
			this.responseError = PrivavanError.UNDEFINED;
		}
		return null;
	}

	@Override
	public void onPostExecute(Void v) {
		callback.onPrivavanPostTargetResponse(success, responseError, createdTarget);
	}
}
