/*
 * Flags one comment on a target with an authorized POST to that comment's alert path. The shared
 * base class sends it, counts only status 200 as success and maps failures to a PrivavanError.
 */
package ch.privavan.Privavan.app.api.target;

import ch.privavan.Privavan.app.api.PrivavanError;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

/**
 *	Task that reports another user's comment on a target, which marks it as an alert
 *
 */

public class PrivavanReportCommentTask extends PrivavanTargetRequestTask {

	private Callback callback;
	private String targetId;
	private String commentId;

	public PrivavanReportCommentTask(Callback callback, String targetId, String commentId) {
		super(200);
		this.callback = callback;
		this.targetId = targetId;
		this.commentId = commentId;
	}

	@Override
	protected HttpUriRequest request() throws Exception {
		// No body is attached; the target and the comment are named only in the path.
		return new HttpPost("https://backend.example/targets/" + targetId + "/comments/" + commentId + "/alert");
	}

	@Override
	public void onPostExecute(Void v) {
		callback.onPrivavanReportCommentResponse(success, responseError);
	}

	public interface Callback {
		public void onPrivavanReportCommentResponse(boolean success, PrivavanError error);
	}
}
