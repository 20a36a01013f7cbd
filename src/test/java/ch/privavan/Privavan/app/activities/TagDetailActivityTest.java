/*
 * Exercises the tagging flow end to end, plus two of its refusals. The first test chains real
 * screens. The welcome screen's camera captures a PNG frame named by a system property, and the
 * cropper returns OK. The tag screen then takes a title, text and category, and the location
 * screen supplies a simulated GPS fix. That place is handed back to the same tag screen through
 * its controller's newIntent, and the saved tag is finally looked up in the backend by position.
 * MediaStoreProvider stands behind the media store that these screens write to and read from.
 */
package ch.privavan.Privavan.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.TestSupport;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.fragments.DalteNixCameraFragmentTest;
import ch.privavan.Privavan.app.manager.Manager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Leaving a tag: capture on the camera screen, crop, describe, place it on the map and save it to
 * the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class TagDetailActivityTest {

	@After
	public void tearDown() {
		// Runs after every test, including failed ones, so no later test reads a stale directory
		// or frame path.
		System.clearProperty("daltenix.collection.dir");
		System.clearProperty("daltenix.camera.frame");
	}

	@Test
	public void tagCapturedOnCameraIsSavedWithImageTextCategoryAndPlace() throws Exception {
		String user = TestSupport.newUser("tagger");
		TestSupport.signIn(user);
		File dir = Files.createTempDirectory("daltenix").toFile();
		// Writes a JSON file holding an empty items list into the temporary directory that the
		// collection property names.
		Files.write(new File(dir, "YOUR_COLLECTION_TOKEN.json").toPath(), "{\"items\":[]}".getBytes(StandardCharsets.UTF_8));
		System.setProperty("daltenix.collection.dir", dir.getPath());
		BufferedImage scene = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scene.createGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(0, 0, 200, 150);
		g.dispose();
		File frame = new File(dir, "scene.png");
		// The camera is given a known image: a 200 by 150 frame in solid orange, written as PNG
		// and named by the frame property below.
		ImageIO.write(scene, "png", frame);
		System.setProperty("daltenix.camera.frame", frame.getPath());

		// The device's media store, which keeps the cropped image for the tag screen.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

		// Camera screen: the tagging button captures the scene and opens the cropper.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The camera fragment is stepped once before the tagging click and six times after it.
		// Only then is the cropper's intent read.
		DalteNixCameraFragmentTest.step();
		welcome.findViewById(R.id.tagging_button).performClick();
		for (int i = 0; i < 6; i++) {
			DalteNixCameraFragmentTest.step();
		}
		Intent cropIntent = shadowOf(welcome).getNextStartedActivity();
		assertEquals(CropImageActivity.class.getName(), cropIntent.getComponent().getClassName());
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
		crop.findViewById(R.id.ok_button).performClick();
		// The cropper sets RESULT_OK itself. The welcome screen is then given that result by hand,
		// with no data, which leads it to start the tag screen.
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		shadowOf(welcome).receiveResult(cropIntent, Activity.RESULT_OK, null);

		// Tag details: title, text, category, then the place from the map screen.
		Intent tagIntent = shadowOf(welcome).getNextStartedActivity();
		// The controller is kept so that the location screen's answer can be delivered later to
		// this same instance through newIntent.
		ActivityController<TagDetailActivity> controller = Robolectric.buildActivity(TagDetailActivity.class, tagIntent).setup();
		TagDetailActivity tag = controller.get();
		String title = "Tag " + System.nanoTime();
		((EditText) tag.findViewById(R.id.tag_title)).setText(title);
		((EditText) tag.findViewById(R.id.tag_message)).setText("Best view of the lake");
		// The party category is chosen here, and the backend later reports it as "violet".
		tag.findViewById(R.id.cat_party).performClick();
		// Tapping the address opens the location screen, whose intent is read next.
		tag.findViewById(R.id.tag_address).performClick();

		Intent placeIntent = shadowOf(tag).getNextStartedActivity();
		LocationTaggingActivity place = Robolectric.buildActivity(LocationTaggingActivity.class, placeIntent).setup().get();
		DalteNixCameraFragmentTest.step();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(47.3769);
		fix.setLongitude(8.5417);
		fix.setAccuracy(5f);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) place.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// A fix with accuracy and current time set is simulated between two steps, so the screen
		// has taken it before its button is pressed.
		DalteNixCameraFragmentTest.step();
		place.findViewById(R.id.input_tag_details).performClick();
		// The location screen's started intent goes to the existing tag screen as a new intent,
		// not to a new activity.
		controller.newIntent(shadowOf(place).getNextStartedActivity());

		tag.findViewById(R.id.save_tag_details).performClick();
		// Saving runs asynchronously, so the test waits until the tag screen finishes.
		DalteNixCameraFragmentTest.waitFor(tag::isFinishing);

		// The backend holds the tag with its image, text and category near its place.
		HttpResponse response = PrivavanApi.INSTANCE.executeAuthorizedRequest(new HttpGet(
				"http://backend.example/spatial/targets?type=all&latitude=47.3769&longitude=8.5417&radius=100"));
		JSONArray near = new JSONArray(EntityUtils.toString(response.getEntity()));
		JSONObject saved = null;
		for (int i = 0; i < near.length(); i++) {
			// Among the targets within radius 100 of the fix, the one carrying this run's unique
			// title is picked. If none matches, saved stays null and the next line throws.
			if (near.getJSONObject(i).getString("Title").equals(title)) saved = near.getJSONObject(i);
		}
		assertEquals(user, saved.getString("Creator"));
		assertEquals("Best view of the lake", saved.getString("Description"));
		// The party category chosen above is stored as "violet".
		assertEquals("violet", saved.getString("Category"));
		assertTrue(saved.getBoolean("HasImage"));
	}

	@Test
	public void placeTappedOnTheMapIsPassedOnWithItsAddress() {
		// location is off, so no fix arrives
		LocationManager locations = (LocationManager) Manager.getContext().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With both providers off, the tapped point is the only position the screen can get.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		ActivityController<LocationTaggingActivity> controller = Robolectric.buildActivity(LocationTaggingActivity.class).setup();
		LocationTaggingActivity place = controller.get();
		Address address = new Address(Locale.getDefault());
		address.setAddressLine(0, "Bahnhofstrasse 1, 8001 Zürich");
		// The screen's private geocoder field is reached by reflection and primed so that any
		// reverse lookup returns this single address.
		shadowOf((Geocoder) ReflectionHelpers.getField(place, "geocoder")).setFromLocation(Collections.singletonList(address));
		MapView mapView = (MapView) place.findViewById(R.id.mapView);
		GoogleMap[] map = new GoogleMap[1];
		// The one-element array lets the callback lambda hand the map out, since a lambda cannot
		// assign to a local variable.
		mapView.getMapAsync(m -> map[0] = m);
		DalteNixCameraFragmentTest.step();

		map[0].clickMap(new LatLng(47.37, 8.54));
		Marker marker = map[0].getMarkers().get(0);
		// The click puts a marker at the tapped point, but its title is filled from the geocoder
		// later. The test waits for the title and trims it before comparing.
		DalteNixCameraFragmentTest.waitFor(() -> marker.getTitle() != null);
		assertEquals("Bahnhofstrasse 1, 8001 Zürich", marker.getTitle().trim());
		place.findViewById(R.id.input_tag_details).performClick();
		Bundle args = shadowOf(place).getNextStartedActivity().getBundleExtra("bundle");
		// The place goes on inside the "bundle" extra, under "taglocation", as exactly the LatLng
		// that was tapped.
		assertEquals(new LatLng(47.37, 8.54), args.getParcelable("taglocation"));

		// closing the screen releases the map, which then hands out nothing more
		controller.pause().stop().destroy();
		mapView.getMapAsync(m -> map[0] = null);
		DalteNixCameraFragmentTest.step();
		// After destroy, the second callback does not run, so map[0] keeps the earlier map instead
		// of becoming null.
		assertNotNull(map[0]);
	}

	/** A plain media store: each inserted image is kept in a file of the app's cache directory. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Each insert appends a nanoTime id to the uri, and the file name uses that id, so two
			// inserts never share a file.
			Uri item = ContentUris.withAppendedId(uri, System.nanoTime());
			File file = new File(getContext().getCacheDir(), "media-" + item.getLastPathSegment());
			// Output and input stream suppliers for the new uri are registered on the shadow
			// resolver, and both point at the same file. What one screen writes under the uri,
			// another can then read back.
			ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
			resolver.registerOutputStreamSupplier(item, () -> {
				try {
					return new FileOutputStream(file);
				} catch (IOException e) {
					// A lambda supplier cannot throw the checked IOException, so it is rethrown
					// wrapped as UncheckedIOException.
					throw new UncheckedIOException(e);
				}
			});
			resolver.registerInputStreamSupplier(item, () -> {
				try {
					return new FileInputStream(file);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			return item;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			// Reports one row updated without storing anything.
			return 1;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Queries are not answered: callers always get a null cursor.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			// Every uri is typed as a JPEG image, whatever it points to.
			return "image/jpeg";
		}
	}

	@Test
	public void tagWithoutTitleOrImageIsNotSaved() {
		Intent intent = new Intent(Manager.getContext(), TagDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("taglocation", new LatLng(47.37, 8.54));
		intent.putExtra("bundle", bundle);
		// The intent looks like one coming from the location screen, with a place in the bundle
		// and the Source extra, but it carries no image.
		intent.putExtra("Source", "LocationTaggingActivity");
		TagDetailActivity tag = Robolectric.buildActivity(TagDetailActivity.class, intent).setup().get();
		((EditText) tag.findViewById(R.id.tag_title)).setText("No image");

		tag.findViewById(R.id.save_tag_details).performClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The refusal is a dialog whose message is the missing-details text, and the screen stays
		// open.
		assertEquals(tag.getString(R.string.tag_details_missing_message),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertFalse(tag.isFinishing());
	}
}
