package ch.privavan.Privavan.app;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import ch.privavan.Privavan.app.activities.WelcomeActivity;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.fragments.TimelineFragment;
import ch.privavan.Privavan.app.manager.Manager;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Tags, comments and Smartvote data made through the backend stand-in over HTTP, as the signed-in user. */
public final class TagsTestData {

	private TagsTestData() {}

	private static JSONObject call(HttpUriRequest request, int expected) {
		try {
			HttpResponse response = PrivavanApi.INSTANCE.executeAuthorizedRequest(request);
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			assertEquals(request.getURI() + ": " + body, expected, response.getStatusLine().getStatusCode());
			return body.startsWith("{") ? new JSONObject(body) : null;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The signed-in user's id. */
	public static String myId() {
		return call(new HttpGet("http://server.example/account"), 200).optString("Id");
	}

	/** Creates a published gps tag with a small image as its picture and media; returns its id. */
	public static String createTarget(String title, String headline, double lat, double lon) {
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		HttpPost post = new HttpPost("http://backend.example/targets");
		ContentType text = ContentType.create("text/plain", StandardCharsets.UTF_8);
		post.setEntity(MultipartEntityBuilder.create()
				.addTextBody("Title", title, text)
				.addTextBody("Headline", headline, text)
				.addTextBody("Description", "About " + title, text)
				.addTextBody("Latitude", Double.toString(lat))
				.addTextBody("Longitude", Double.toString(lon))
				.addTextBody("Type", "gps")
				.addTextBody("Category", "red")
				.addTextBody("MediaType", "image")
				.addBinaryBody("Image", png.toByteArray(), ContentType.create("image/png"), "tag.png")
				.build());
		return call(post, 201).optString("Id");
	}

	public static void comment(String targetId, String text) {
		HttpPost post = new HttpPost("http://backend.example/targets/" + targetId + "/comments");
		post.setEntity(new StringEntity("{\"Text\":" + JSONObject.quote(text) + "}", ContentType.APPLICATION_JSON));
		call(post, 201);
	}

	/** Status of GET /targets/{id}: 200 while it exists, 404 once deleted. */
	public static int targetStatus(String targetId) {
		try {
			return PrivavanApi.INSTANCE.executeAuthorizedRequest(new HttpGet("http://backend.example/targets/" + targetId))
					.getStatusLine().getStatusCode();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Stores the Smartvote API's answer for one candidate. */
	public static void putCandidate(String electionId, String candidateId, JSONObject data) {
		HttpPut put = new HttpPut("https://www.smartvote.ch/api/1.0/" + electionId + "/candidates.json/" + candidateId);
		put.setEntity(new StringEntity(data.toString(), ContentType.APPLICATION_JSON));
		call(put, 200);
	}

	/** Shows the fragment in the welcome screen the way the side menu does. */
	public static WelcomeActivity show(Fragment fragment) {
		WelcomeActivity welcome = showBeforeAnyAnswer(fragment).get();
		TestSupport.idleUntil(() -> fragment.getView() != null);
		return welcome;
	}

	/** The same, with the main looper not yet run, so no answer or map callback has come in. */
	public static ActivityController<WelcomeActivity> showBeforeAnyAnswer(Fragment fragment) {
		Intent intent = new Intent(Manager.getContext(), WelcomeActivity.class);
		intent.putExtra("Source", "MeFragment");
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class, intent).setup();
		controller.get().switchContent(fragment);
		controller.get().getFragmentManager().executePendingTransactions();
		return controller;
	}

	/**
	 * Shows the fragment, lets the screen resume once more and leaves it for the timeline, with no
	 * answer let in before; then waits until the request that firstTask reads from the fragment
	 * after its first resume is done, and returns that request.
	 */
	public static <T extends AsyncTask<?, ?, ?>> T showResumeAgainAndLeave(Fragment fragment, Supplier<T> firstTask) {
		TestSupport.startBackend();
		ActivityController<WelcomeActivity> controller = showBeforeAnyAnswer(fragment);
		T first = firstTask.get();
		controller.pause().resume();
		controller.get().switchContent(new TimelineFragment());
		controller.get().getFragmentManager().executePendingTransactions();
		TestSupport.idleUntil(() -> first.getStatus() == AsyncTask.Status.FINISHED);
		return first;
	}
}
