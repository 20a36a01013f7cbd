/*
 * Switches a target's favorite state with one authorized request to the target's favorizers path:
 * POST adds and DELETE removes, and either one needs status 200 in the shared base class. The
 * favorize flag is passed back so one listener can tell which action just finished.
 */
package ch.privavan.Privavan.app.api.target;

import ch.privavan.Privavan.app.api.PrivavanError;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

/**
 *	Task that adds the signed-in user to a target's favorizers (POST) or removes them (DELETE)
 *
 */

public class PrivavanFavorizeTargetTask extends PrivavanTargetRequestTask {

	private Callback callback;
	private String targetId;
	private boolean favorize;

	public PrivavanFavorizeTargetTask(Callback callback, String targetId, boolean favorize) {
		super(200);
		this.callback = callback;
		this.targetId = targetId;
		this.favorize = favorize;
	}

	@Override
	protected HttpUriRequest request() throws Exception {
		String requestUrl = "https://backend.example/targets/" + targetId + "/favorizers";
		// Both actions use the same path; only the HTTP method differs.
		return favorize ? new HttpPost(requestUrl) : new HttpDelete(requestUrl);
	}

	@Override
	public void onPostExecute(Void v) {
		callback.onPrivavanFavorizeTargetResponse(success, responseError, favorize);
	}

	public interface Callback {
		public void onPrivavanFavorizeTargetResponse(boolean success, PrivavanError error, boolean favorize);
	}
}
