/*
 * WelcomeActivity is built through a Robolectric controller held in a field, so tests that cause a
 * recreate can read the new instance from controller.get(). start launches the activity with a
 * Source extra and returns once the badge view exists. choose opens the side menu and clicks an
 * entry by its MenuFragment index. The motion tests register a significant-motion sensor before
 * start and then call the activity's trigger listener by reflection. storedPositions reads the
 * backend's positions with the signed-in user's authorization.
 */
package ch.privavan.Privavan.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEventListener;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.TestSupport;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.fragments.DalteNixCameraFragment;
import ch.privavan.Privavan.app.fragments.ImpressumFragment;
import ch.privavan.Privavan.app.fragments.MenuFragment;
import ch.privavan.Privavan.app.fragments.MessagesFragment;
import ch.privavan.Privavan.app.fragments.WelcomeFragment;
import ch.privavan.Privavan.app.gcm.GcmIntentService;
import ch.privavan.Privavan.app.manager.Manager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/** The main screen: side menu, sign out, the badge fed by a push, and position posts. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	/**
	 * Set by start and by the deep-link test. After a recreate it is the only way to reach the new
	 * instance.
	 */
	private ActivityController<WelcomeActivity> controller;

	private WelcomeActivity start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
		// start sets Source to MeFragment. The deep-link test leaves it out to take the other
		// path.
		intent.putExtra("Source", "MeFragment");
		controller = Robolectric.buildActivity(WelcomeActivity.class, intent).setup();
		WelcomeActivity activity = controller.get();
		// start returns only once the badge view exists, so the menu and badge can be used right
		// away.
		TestSupport.idleUntil(() -> activity.findViewById(R.id.menu_icon_badge_number) != null);
		return activity;
	}

	private Fragment content(WelcomeActivity activity) {
		return activity.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	private boolean menuShowing(WelcomeActivity activity) {
		return activity.findViewById(R.id.menu_frame).isShown();
	}

	/** Opens the menu with the action bar's menu button and chooses an entry. */
	private void choose(WelcomeActivity activity, int entry) {
		// The badge container serves as the menu button, and the menu must be showing before an
		// entry is picked.
		activity.findViewById(R.id.badge_container).performClick();
		assertTrue(menuShowing(activity));
		ListView list = (ListView) activity.findViewById(R.id.menu_list);
		// The test waits until the list has a child at the entry's index before clicking that
		// child.
		TestSupport.idleUntil(() -> list.getChildCount() > entry);
		list.performItemClick(list.getChildAt(entry), entry, entry);
		// The condition is true at once; the call is made only for the idling it does after the
		// click.
		TestSupport.idleUntil(() -> true);
	}

	@Test
	public void menuButtonOpensMenuAndEntrySwitchesContentAndClosesIt() {
		WelcomeActivity activity = start();
		assertTrue(content(activity) instanceof WelcomeFragment);
		assertFalse(menuShowing(activity));

		choose(activity, MenuFragment.IMPRESSUM);

		assertTrue(content(activity) instanceof ImpressumFragment);
		assertFalse(menuShowing(activity));
		// Choosing the impressum swaps the content fragment, closes the menu and sets the action
		// bar title to the legal notes.
		assertEquals(activity.getString(R.string.legal_notes), activity.getActionBar().getTitle());

		// the camera entry recreates the activity; the new one shows the camera view
		choose(activity, MenuFragment.CAMERA);
		WelcomeActivity recreated = controller.get();
		// Once the camera entry recreates the activity, controller.get() returns a new instance
		// that must differ from the old one.
		assertTrue(recreated != activity);
		assertTrue(content(recreated) instanceof DalteNixCameraFragment);
		assertNotNull(((ViewGroup) recreated.findViewById(R.id.content_frame)).findViewById(R.id.camera_preview));

		// a rotation keeps the camera view
		controller.recreate();
		assertTrue(content(controller.get()) instanceof DalteNixCameraFragment);
	}

	@Test
	public void deepLinkWithoutSourceOpensTheMessages() {
		TestSupport.signIn(TestSupport.newUser("link"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
		// Only the open-fragment request is set, with no Source extra.
		intent.putExtra(WelcomeActivity.OPEN_FRAGMENT_REQUEST, "MessageFragment");

		// The lifecycle is stepped by hand up to resume instead of calling setup.
		controller = Robolectric.buildActivity(WelcomeActivity.class, intent).create().start().postCreate(null).resume();

		assertTrue(content(controller.get()) instanceof MessagesFragment);
		// closing the screen cancels the messages' fetch
		controller.pause().stop().destroy();
	}

	@Test
	public void signOutClearsTokensAndShowsWelcomeScreen() {
		TestSupport.signIn(TestSupport.newUser("menu"));
		// A stored badge count of "2" makes the badge visible before signing out. Its later GONE
		// state shows that sign-out cleared it.
		Manager.getPreferences().putString("BADGE_NUMBER", "2");
		WelcomeActivity activity = start();
		choose(activity, MenuFragment.IMPRESSUM);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_icon_badge_number).getVisibility());

		choose(activity, MenuFragment.SIGN_IN_OUT);

		assertFalse(PrivavanApi.INSTANCE.isLoggedIn());
		assertTrue(content(activity) instanceof WelcomeFragment);
		assertEquals(View.GONE, activity.findViewById(R.id.menu_icon_badge_number).getVisibility());
		activity.findViewById(R.id.badge_container).performClick();
		ListView list = (ListView) activity.findViewById(R.id.menu_list);
		// The sign-in entry's title must change to the sign-in text, and the test idles until the
		// menu row shows it.
		TestSupport.idleUntil(() -> activity.getString(R.string.signin).equals(
				((TextView) list.getChildAt(MenuFragment.SIGN_IN_OUT).findViewById(R.id.title)).getText().toString()));
	}

	@Test
	public void pushedMessageNotifiesAndReachesTheBadge() {
		TestSupport.signIn(TestSupport.newUser("push"));
		// Starting from a stored "2", one pushed message must bring the badge to "3".
		Manager.getPreferences().putString("BADGE_NUMBER", "2");
		WelcomeActivity activity = start();
		Bundle data = new Bundle();
		data.putString("type", "message");
		// The payload has type "message" and the text to show.
		data.putString("message", "Hello there");

		GoogleCloudMessaging.deliver(activity, data);
		TestSupport.idleUntil(() -> true);
		// the host's part: run the service the receiver started
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// The service is run once with start id 1, as the system would do for the started intent.
		Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);

		TextView badge = (TextView) activity.findViewById(R.id.menu_icon_badge_number);
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The badge text and the single notification both come from the service's work, so they
		// are awaited together.
		TestSupport.idleUntil(() -> "3".equals(badge.getText().toString()) && shadowOf(manager).size() == 1);
		assertEquals(View.VISIBLE, badge.getVisibility());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(activity.getString(R.string.push_new_message), notification.extras.getString(Notification.EXTRA_TITLE));
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(WelcomeActivity.class.getName(), open.getComponent().getClassName());
		// The notification's content intent opens WelcomeActivity with open_fragment set to
		// "MessageFragment".
		assertEquals("MessageFragment", open.getStringExtra("open_fragment"));
	}

	@Test
	public void significantMotionPostsThePositionToTheBackend() throws Exception {
		String name = TestSupport.newUser("geo");
		TestSupport.signIn(name);
		Context app = RuntimeEnvironment.getApplication();
		// The sensor is added before start builds the activity.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION));
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		WelcomeActivity activity = start();

		fireSignificantMotion(activity);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(47.3769);
		here.setLongitude(8.5417);
		// The trigger fires first and the fix arrives afterwards. The backend is then expected to
		// hold that position.
		shadowOf(locationManager).simulateLocation(here);

		TestSupport.idleUntil(() -> storedPositions().length() > 0);
		// The first stored position's latitude comes back as the string "47.3769".
		assertEquals("47.3769", storedPositions().getJSONObject(0).getString("Latitude"));
	}

	@Test
	public void significantMotionWithGpsOffShowsTheGpsDialog() throws Exception {
		TestSupport.signIn(TestSupport.newUser("nogps"));
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION));
		WelcomeActivity activity = start();
		// GPS is turned off only after start, just before the trigger fires.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);

		fireSignificantMotion(activity);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The dialog that shows must carry the gps_off text as its message.
		assertEquals(activity.getString(R.string.gps_off), shadowOf(dialog).getMessage().toString());
	}

	/** What the system does on a significant motion: it calls the trigger listener the activity requested. */
	private void fireSignificantMotion(WelcomeActivity activity) throws Exception {
		Field listener = WelcomeActivity.class.getDeclaredField("mTriggerEventListener");
		// The listener is found by its field name, and then called with a null event.
		listener.setAccessible(true);
		((TriggerEventListener) listener.get(activity)).onTrigger(null);
	}

	private JSONArray storedPositions() {
		try {
			HttpResponse response = PrivavanApi.INSTANCE.executeAuthorizedRequest(new HttpGet("https://backend.example/geo"));
			return new JSONArray(EntityUtils.toString(response.getEntity()));
		} catch (Exception e) {
			// Checked exceptions from the request and the JSON parsing are rethrown unchecked, so
			// the method can be called inside the idleUntil condition lambda.
			throw new RuntimeException(e);
		}
	}
}
