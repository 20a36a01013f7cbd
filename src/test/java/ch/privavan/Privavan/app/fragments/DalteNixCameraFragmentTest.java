/*
 * Drives the camera screen of WelcomeActivity from a scan to the screen a tap opens. Each test
 * writes a one-item collection file and a synthetic JPEG camera frame into a temporary directory
 * and points the recogniser at them through two system properties. It then steps the main looper
 * until the feedback text changes and taps the preview. Targets are created over HTTP with the
 * signed-in user's authorized client, so setUp signs in before any createTarget call. tearDown
 * clears both properties so no later test reads a stale directory or frame.
 */
package ch.privavan.Privavan.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.TestSupport;
import ch.privavan.Privavan.app.activities.SmartvoteTargetDetailActivity;
import ch.privavan.Privavan.app.activities.TargetDetailActivity;
import ch.privavan.Privavan.app.activities.WebviewActivity;
import ch.privavan.Privavan.app.activities.WelcomeActivity;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.model.Target;

/**
 * Scans on the camera screen: the AR stand-in takes its frame from the file named by
 * daltenix.camera.frame and recognises it against a collection written here.
 */
@RunWith(RobolectricTestRunner.class)
public class DalteNixCameraFragmentTest {

	/**
	 * A fresh temporary directory per test, holding the collection file and the frame image.
	 */
	private File dir;

	@Before
	public void setUp() throws Exception {
		TestSupport.signIn(TestSupport.newUser("ar"));
		dir = Files.createTempDirectory("daltenix").toFile();
		// Set before any activity is built, so the screen loads its collection from this
		// directory.
		System.setProperty("daltenix.collection.dir", dir.getPath());
	}

	@After
	public void tearDown() {
		System.clearProperty("daltenix.collection.dir");
		System.clearProperty("daltenix.camera.frame");
	}

	@Test
	public void scanOfTaggedObjectShowsContentAndOpensTarget() throws Exception {
		String id = createTarget();
		collection(id);
		// A red square on white, matching the red reference image, so recognition is expected to
		// succeed.
		frame(Color.RED, Color.WHITE);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

		// Polls for up to 20 seconds until the content-showing feedback appears.
		waitFor(() -> feedback(welcome).equals(welcome.getString(R.string.explore_content_showing)));
		welcome.findViewById(R.id.camera_preview).performClick();

		// getNextStartedActivity removes the intent from the shadow's queue, so it can be read
		// only once.
		Intent opened = shadowOf(welcome).getNextStartedActivity();
		assertEquals(TargetDetailActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(id, opened.getStringExtra(Target.jsonExt("Id")));
	}

	@Test
	public void scanOfUnknownObjectFindsNothing() throws Exception {
		collection(createTarget());
		// Blue on yellow does not match the red reference, so the scan is expected to find
		// nothing.
		frame(Color.BLUE, Color.YELLOW);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

		// There is no condition to wait for here, so a fixed 30 steps of 100 ms give the finder
		// about 3 seconds of app time before the tap.
		for (int i = 0; i < 30; i++) {
			step();
		}
		welcome.findViewById(R.id.camera_preview).performClick();

		// The feedback stays on the visual-search text, and the tap opens nothing.
		assertEquals(welcome.getString(R.string.feedback_visual_search), feedback(welcome));
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}

	@Test
	public void itemNameWithElectionAndCandidateOpensSmartvoteTarget() throws Exception {
		String id = createTarget();
		// The item name joins an election id, a candidate id and the target id with underscores,
		// and the assertions below expect "e1_2019", "c42" and the id back as three separate
		// extras.
		collection("e1_2019_c42_" + id);
		frame(Color.RED, Color.WHITE);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

		waitFor(() -> feedback(welcome).equals(welcome.getString(R.string.explore_content_showing)));
		welcome.findViewById(R.id.camera_preview).performClick();

		Intent opened = shadowOf(welcome).getNextStartedActivity();
		assertEquals(SmartvoteTargetDetailActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(id, opened.getStringExtra(Target.jsonExt("Id")));
		assertEquals("e1_2019", opened.getStringExtra(Target.jsonExt("ElectionId")));
		assertEquals("c42", opened.getStringExtra(Target.jsonExt("CandidateId")));
	}

	@Test
	public void tapOnImageButtonContentOpensItsLinkInWebview() throws Exception {
		JSONObject button = new JSONObject().put("type", "image_button")
				.put("image_url", "https://storage.example/multimediaobjects/button.png").put("hyperlink_url", "www.example.org/news");
		// The item carries its own content, one image_button, and "web1" is not a target created
		// on the backend.
		collection("web1", new JSONObject().put("contents_v2", new JSONArray().put(button)));
		frame(Color.RED, Color.WHITE);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

		waitFor(() -> feedback(welcome).equals(welcome.getString(R.string.explore_content_showing)));
		welcome.findViewById(R.id.camera_preview).performClick();

		Intent opened = shadowOf(welcome).getNextStartedActivity();
		WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, opened).setup().get();
		assertEquals("http://www.example.org/news", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void failedFetchOffersANewScanThatLoadsTheTagOnceItExists() throws Exception {
		// nanoTime gives an id that no target has yet, so the first fetch after recognition fails.
		String id = "later" + System.nanoTime();
		collection(id);
		frame(Color.RED, Color.WHITE);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

		// The failed fetch is expected to show the new-scan prompt.
		waitFor(() -> feedback(welcome).equals(welcome.getString(R.string.explore_new_scan)));
		createTarget(id);
		// The target now exists, so tapping the scanning layout starts a new scan that is expected
		// to reach the content.
		welcome.findViewById(R.id.layout_scanning).performClick();

		waitFor(() -> feedback(welcome).equals(welcome.getString(R.string.explore_content_showing)));
	}

	/** A published text target of the signed-in user, created on the backend over HTTP. */
	public static String createTarget() throws Exception {
		return createTarget("");
	}

	/** The same with the given id; with an empty one the backend picks the id. */
	public static String createTarget(String id) throws Exception {
		HttpPost post = new HttpPost("http://backend.example/targets");
		post.setEntity(MultipartEntityBuilder.create().addTextBody("Id", id).addTextBody("Title", "Scanned").addTextBody("MediaType", "text")
				.addTextBody("Latitude", "47.37").addTextBody("Longitude", "8.54").addTextBody("Published", "true").build());
		HttpResponse response = PrivavanApi.INSTANCE.executeAuthorizedRequest(post);
		// Asserting 201 here makes a failed creation fail at once, not later as a scan that found
		// nothing.
		assertEquals(201, response.getStatusLine().getStatusCode());
		// The id is read from the response, which matters when an empty id was sent and the
		// backend chose one.
		return new JSONObject(EntityUtils.toString(response.getEntity())).getString("Id");
	}

	/** The collection the camera screen loads: one item recognised by the shipped red square. */
	private void collection(String itemName) throws Exception {
		collection(itemName, null);
	}

	private void collection(String itemName, JSONObject content) throws Exception {
		// putOpt leaves out "content" when it is null, so the one-argument overload writes an item
		// with only a name and an image.
		JSONObject item = new JSONObject().put("name", itemName)
				.put("image", new File("stubs/daltenix/red_square.png").getAbsolutePath()).putOpt("content", content);
		// Writing to the same file name replaces any earlier collection instead of adding to it.
		Files.write(new File(dir, "YOUR_COLLECTION_TOKEN.json").toPath(),
				new JSONObject().put("items", new JSONArray().put(item)).toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A camera frame: a square of the given colour on a background, larger than the reference. */
	private void frame(Color shape, Color background) throws Exception {
		// A 300 by 300 frame. The square runs from 56 to 244 (56 + 188), leaving a 56-pixel border
		// of background on every side.
		BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(background);
		g.fillRect(0, 0, 300, 300);
		g.setColor(shape);
		g.fillRect(56, 56, 188, 188);
		g.dispose();
		File file = new File(dir, "frame.jpg");
		ImageIO.write(image, "jpg", file);
		// Set only after the file is written, so the property never names a frame that does not
		// exist yet.
		System.setProperty("daltenix.camera.frame", file.getPath());
	}

	public static String feedback(Activity activity) {
		// The feedback text is read from the textButton view.
		return ((TextView) activity.findViewById(R.id.textButton)).getText().toString();
	}

	/** Lets 100 ms of app time pass (the finder's frames are delayed) and background tasks answer. */
	public static void step() {
		// idleFor advances the paused main looper's clock and runs the tasks due in that time. The
		// real 30 ms sleep gives threads outside the looper time to post their results.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}

	public static void waitFor(BooleanSupplier condition) {
		// A 20-second wall-clock limit. Each step sleeps 30 ms, so this allows at most about 660
		// steps.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			step();
		}
		// Checked again after the loop, so a timeout fails with a message instead of passing
		// silently.
		assertTrue("condition not met", condition.getAsBoolean());
	}
}
