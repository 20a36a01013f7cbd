/*
 * Posts a text comment on a target as a small JSON body. The shared base class sends it and
 * expects status 201 here, so any other reply, 200 included, counts as a failure.
 */
package ch.privavan.Privavan.app.api.target;

import ch.privavan.Privavan.app.api.PrivavanError;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 *	Task that posts a text comment on a target
 *
 */

public class PrivavanPostCommentTask extends PrivavanTargetRequestTask {

	private Callback callback;
	private String targetId;
	private String text;

	public PrivavanPostCommentTask(Callback callback, String targetId, String text) {
		super(201);
		this.callback = callback;
		this.targetId = targetId;
		this.text = text;
	}

	@Override
	protected HttpUriRequest request() throws Exception {
		HttpPost request = new HttpPost("https://backend.example/targets/" + targetId + "/comments");
		// JSONObject.quote adds the surrounding quotes and escapes quotes, backslashes and control
		// characters inside the text, so a comment that holds a quote still gives valid JSON.
		request.setEntity(new StringEntity("{\"Text\":" + JSONObject.quote(text) + "}", ContentType.APPLICATION_JSON));
		return request;
	}

	@Override
	public void onPostExecute(Void v) {
		callback.onPrivavanPostCommentResponse(success, responseError);
	}

	public interface Callback {
		public void onPrivavanPostCommentResponse(boolean success, PrivavanError error);
	}
}
