/*
 * Tests the map explore screen under Robolectric with location permissions granted and a shadowed
 * LocationManager. Each test switches the GPS provider on or off. Map readiness is awaited through
 * getMapAsync, and a fix arrives either through the shadow's simulateLocation or by calling
 * gotLocation directly. The assertions then read markers and the camera position from the
 * GoogleMap. The tagging button is expected to answer with a toast when GPS is on but there is no
 * fix, and with the gps_off dialog when GPS is off.
 */
package ch.privavan.Privavan.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.TagsTestData;
import ch.privavan.Privavan.app.TestSupport;
import ch.privavan.Privavan.app.activities.TargetDetailActivity;
import ch.privavan.Privavan.app.activities.WelcomeActivity;
import ch.privavan.Privavan.app.model.Target;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapExploreFragmentTest {

    private LocationManager locationManager;

    @Before
    public void setUp() {
        // Granted before any fragment is shown, so the tests reach the code that reads the
        // location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void showsTagsNearMyPositionAsMarkersAndOpensATappedOne() {
        // The provider is switched on before the fragment is shown, so no gps_off dialog gets in
        // the way.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestSupport.signIn(TestSupport.newUser("explorer"));
        // About 36 m from the simulated position below (0.0002° of latitude and 0.0003° of
        // longitude). The second tag lies over a thousand kilometres away.
        String near = TagsTestData.createTarget("Opera steps", "", -33.8570, 151.2150);
        TagsTestData.createTarget("Far away", "", -34.9285, 138.6007);

        WelcomeActivity welcome = TagsTestData.show(new MapExploreFragment());
        // A one-element array lets the lambda hand the map back to the test.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) welcome.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        TestSupport.idleUntil(() -> map[0] != null);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-33.8568);
        here.setLongitude(151.2153);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
        TestSupport.idleUntil(() -> !map[0].getMarkers().isEmpty());

        List<Marker> markers = map[0].getMarkers();
        // Exactly one marker means the far tag was left off the map.
        assertEquals(1, markers.size());
        assertEquals(-33.8570, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(151.2150, markers.get(0).getPosition().longitude, 1e-9);
        // The camera is expected to centre on the user's fix, not on the tag.
        assertEquals(-33.8568, map[0].getCameraPosition().target.latitude, 1e-9);

        // The first click on a marker is expected to start no activity. Only a second click on the
        // same marker opens its detail screen.
        map[0].clickMarker(markers.get(0));
        assertEquals(null, shadowOf(welcome).getNextStartedActivity());
        map[0].clickMarker(markers.get(0));
        Intent opened = shadowOf(welcome).getNextStartedActivity();
        assertEquals(TargetDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(near, opened.getStringExtra(Target.jsonExt("Id")));
    }

    @Test
    public void taggingWithoutAFixSaysWhyAndOpensNothing() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestSupport.signIn(TestSupport.newUser("nofix"));
        WelcomeActivity welcome = TagsTestData.show(new MapExploreFragment());

        // GPS is on but no fix has arrived, so the tap is expected to show the gps_request toast
        // and open nothing.
        welcome.findViewById(R.id.tagging_button).performClick();
        assertEquals(welcome.getString(R.string.gps_request), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(welcome).getNextStartedActivity());

        // With the provider switched off, the same tap is expected to show the gps_off dialog
        // instead.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        welcome.findViewById(R.id.tagging_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(welcome.getString(R.string.gps_off), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void fixBeforeTheMapIsReadyStillCentresTheMap() {
        MapExploreFragment fragment = new MapExploreFragment();
        WelcomeActivity welcome = TagsTestData.showBeforeAnyAnswer(fragment).get();

        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(46.9480);
        here.setLongitude(7.4474);
        // The fix is delivered straight through gotLocation, before the test has obtained the map.
        fragment.gotLocation(here);

        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) welcome.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        TestSupport.idleUntil(() -> map[0] != null);
        // The map is still expected to centre on that early fix, so the fragment has to keep it
        // until the map is ready.
        assertEquals(46.9480, map[0].getCameraPosition().target.latitude, 1e-9);
        assertEquals(7.4474, map[0].getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void gpsOffShowsTheGpsDialog() {
        // GPS is off before the screen is shown, so showing it alone is expected to open the
        // dialog, with no tap.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TestSupport.signIn(TestSupport.newUser("nogps"));

        TagsTestData.show(new MapExploreFragment());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.gps_off),
                shadowOf(dialog).getMessage().toString());
    }
}
