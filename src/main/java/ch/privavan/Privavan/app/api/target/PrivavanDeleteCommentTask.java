/*
 * Deletes one comment of one target through an authorized DELETE. The shared base class sends it
 * off the main thread, counts only status 200 as success and maps every other outcome to a
 * PrivavanError.
 */
package ch.privavan.Privavan.app.api.target;

import ch.privavan.Privavan.app.api.PrivavanError;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpUriRequest;

/**
 *	Task that deletes one of the signed-in user's comments on a target
 *
 */

public class PrivavanDeleteCommentTask extends PrivavanTargetRequestTask {

	private Callback callback;
	private String targetId;
	private String commentId;

	public PrivavanDeleteCommentTask(Callback callback, String targetId, String commentId) {
		super(200);
		this.callback = callback;
		this.targetId = targetId;
		this.commentId = commentId;
	}

	@Override
	protected HttpUriRequest request() throws Exception {
		return new HttpDelete("https://backend.example/targets/" + targetId + "/comments/" + commentId);
	}

	@Override
	public void onPostExecute(Void v) {
		// Runs on the main thread once the base class has set both fields.
		callback.onPrivavanDeleteCommentResponse(success, responseError);
	}

	public interface Callback {
		public void onPrivavanDeleteCommentResponse(boolean success, PrivavanError error);
	}
}
