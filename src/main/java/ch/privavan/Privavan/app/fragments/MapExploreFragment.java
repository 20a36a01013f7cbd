/*
 * Shows targets from the Privavan API as markers on a Google map around the user's position, and
 * offers a button that starts tagging at the current location. onCreateView sets up the MapView,
 * requests the GoogleMap asynchronously and starts a LocationHelper. When gotLocation gets a fix,
 * it asks for spatial targets near that point and moves the camera there. The response adds one
 * marker per target and records each marker in two maps that onMarkerClick reads: a first tap
 * expands that marker's summary overlay and collapses the others, and a tap on an expanded one
 * opens its detail screen. Tagging needs a login, a location fix and GPS switched on.
 */
package ch.privavan.Privavan.app.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.activities.LoginActivity;
import ch.privavan.Privavan.app.activities.TagDetailActivity;
import ch.privavan.Privavan.app.activities.TargetDetailActivity;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.api.target.PrivavanGetSpatialTargetsTask;
import ch.privavan.Privavan.app.api.target.PrivavanGetTargetsTask;
import ch.privavan.Privavan.app.helper.CustomDialogBuilder;
import ch.privavan.Privavan.app.helper.LocationHelper;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.Target;
import ch.privavan.Privavan.app.ui.ExploreTargetSummaryOverlay;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Download Tags from Privavan API and display as map markers in map view.
 */
public class MapExploreFragment extends Fragment implements LocationHelper.LocationResult, PrivavanGetTargetsTask.Callback, GoogleMap.OnMarkerClickListener {

    /**
     * The MapView's lifecycle calls are forwarded by hand in onCreateView, onResume, onPause,
     * onDestroy and onLowMemory.
     */
    MapView mMapView;
    private GoogleMap googleMap;
    private TextView feedbackTextView;
    private ImageView feedbackCircleView;
    private LocationHelper locationHelper;
    private Button taggingButton;
    /**
     * Both maps share the same marker keys, are filled together in updateTargets, and are read
     * together in onMarkerClick.
     */
    private HashMap<Marker, Target> markerTargetHashMap;
    private HashMap<Marker, ExploreTargetSummaryOverlay> markerOverlayHashMap;
    /**
     * Holds only the result of the latest checkGPSState call, so the code refreshes it right
     * before each read.
     */
    private boolean gpsEnabled = false;
    /**
     * Passed to the activity's startActivityForResult, so the login result goes to the hosting
     * activity.
     */
    private static final int LOGIN_TO_TAG_REQUEST = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getActionBar().setTitle(getString(R.string.strassenkarte_title));
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);

        View v = inflater.inflate(R.layout.fragment_map, container, false);

        feedbackCircleView = (ImageView) v.findViewById(R.id.feedback_circle);
        feedbackTextView = (TextView) v.findViewById(R.id.feedback_text);
        taggingButton = (Button) v.findViewById(R.id.tagging_button);

        taggingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user who is not logged in gets the login dialog and no tagging intent.
                if (PrivavanApi.INSTANCE.isLoggedIn()) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), TagDetailActivity.class);
                    Bundle bundle = new Bundle();
                    // The tag position is the map's my-location fix at click time. Before onMapReady
                    // or without a fix there is none: the tap then shows the GPS warning, or with GPS
                    // on says that the location is still being looked for.
                    Location myLocation = (googleMap != null) ? googleMap.getMyLocation() : null;
                    if (myLocation == null) {
                        checkGPSState();
                        if (gpsEnabled) {
                            Toast.makeText(getActivity(), getString(R.string.gps_request), Toast.LENGTH_SHORT).show();
                        } else {
                            buildAlertMessageNoGps();
                        }
                        return;
                    }
                    LatLng tagPosition = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                    // Altitude and accuracy go into the bundle as doubles; the float accuracy is
                    // widened for putDouble.
                    Double tagAltitude = myLocation.getAltitude();
                    Float gpsAccuracy = myLocation.getAccuracy();

                    bundle.putParcelable("taglocation", tagPosition);
                    bundle.putDouble("tagaltitude", tagAltitude);
                    bundle.putDouble("gpsaccuracy", gpsAccuracy.doubleValue());
                    intent.putExtra("bundle", bundle);
                    intent.putExtra("Source", "LocationTaggingActivity");
                    // CLEAR_TOP removes activities above an existing TagDetailActivity in the
                    // task, if there is one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    //Start intent for activity only when GPS is enabled
                    checkGPSState();
                    if (gpsEnabled == true) {
                        // The hosting activity finishes before TagDetailActivity starts, so the
                        // map screen does not stay on the back stack.
                        getActivity().finish();
                        getActivity().startActivity(intent);
                    } else {
                        buildAlertMessageNoGps();
                    }
                } else {
                    showLoginRequiredDialog();
                }
            }
        });

        mMapView = (MapView) v.findViewById(R.id.mapView);
        // The saved state goes to the MapView, which needs its own onCreate before any other use.
        mMapView.onCreate(savedInstanceState);

        mMapView.onResume(); // needed to get the map to display immediately

        try {
            // Initialising Maps prepares BitmapDescriptorFactory and CameraUpdateFactory; a
            // failure is only logged.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // The no-GPS dialog appears when the view is built, as well as later on tapping the tag
        // button.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
        }

        // googleMap stays null until this callback. updateTargets and the tagging button use it.
        mMapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap myMap) {
                googleMap = myMap;
                // Turns on the my-location layer that getMyLocation in the tag button handler
                // reads.
                googleMap.setMyLocationEnabled(true);
                // Marker taps go to onMarkerClick, which reads both marker maps.
                googleMap.setOnMarkerClickListener(MapExploreFragment.this);
            }
        });

        markerTargetHashMap = new HashMap<Marker, Target>();
        markerOverlayHashMap = new HashMap<Marker, ExploreTargetSummaryOverlay>();
        locationHelper = new LocationHelper();
        // The fix comes back through gotLocation, which moves its UI work onto the UI thread.
        locationHelper.getLocation(getActivity(), this);

        // The feedback circle goes red while searching, yellow after a fix, and green once targets
        // have loaded.
        feedbackCircleView.setImageResource(R.drawable.feedback_circle_red);
        feedbackTextView.setText(getResources().getString(R.string.feedback_gps_search));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        locationHelper = null;
        // Cancels the latest spatial request, if any, as the fragment is destroyed.
        if (getSpatialTargetsTask != null) {
            getSpatialTargetsTask.cancel(true);
        }

        // The MapView is destroyed before the fragment's own onDestroy.
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void gotLocation(Location location) {
        // A null fix is ignored, so no request is made and the feedback stays red.
        if (location != null) {
            // The activity can be gone by the time the fix arrives, so every use of it is guarded.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Manager.getContext(), getString(R.string.gps_request), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            //get spatial targets from latitude and longitude
            getSpatialTargetsTask = PrivavanApi.INSTANCE.getSpatialTargets(Target.Type.GPS, true, location.getLatitude(), location.getLongitude(), 50000, this);

            //zoom in on the user's location
            final CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(12).build();

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The camera is centred on the fix at zoom level 12, once the map is ready.
                        mMapView.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap myMap) {
                                myMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                            }
                        });

                        // Yellow means a fix was found and targets are being loaded.
                        feedbackCircleView.setImageResource(R.drawable.feedback_circle_yellow);
                        feedbackTextView.setText(getString(R.string.map_zoom));
                    }
                });
            }
        }
    }

    @Override
    public void onPrivavanGetTargetsResponse(boolean success, PrivavanError error, List<Target> targets) {
        // On success the feedback turns green and the markers are added.
        if (success) {
            Toast.makeText(Manager.getContext(), getString(R.string.map_loaded), Toast.LENGTH_SHORT).show();
            feedbackCircleView.setImageResource(R.drawable.feedback_circle_green);
            feedbackTextView.setText(getResources().getString(R.string.feedback_gps_found));

            updateTargets(targets);
        } else {
            // On failure the feedback keeps its previous state, and the error dialog shows only
            // while the fragment is attached.
            if (getActivity() != null) {
                error.displayError(getActivity());
            }
        }
    }

    //Update the target markers for view
    private void updateTargets(List<Target> targets) {
        // Adds one marker per target. Markers from earlier calls stay on the map and in both maps.
        for (Target target : targets) {

            ExploreTargetSummaryOverlay overlay = new ExploreTargetSummaryOverlay(getActivity());
            overlay.update(target);
            // Overlays start collapsed, and the first icon is the target's category image rather
            // than the overlay bitmap.
            overlay.collapse();

            LatLng ltln = new LatLng(target.getLat(), target.getLon());
            // Uses googleMap, which is set only once onMapReady has run.
            Marker gpsMarker = googleMap.addMarker(new MarkerOptions().
                    position(ltln).icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getActivity().getResources(), target.getCategoryImageBitmapId(target)))).
                    anchor(0.55f, 1.0f));

            markerTargetHashMap.put(gpsMarker, target);
            markerOverlayHashMap.put(gpsMarker, overlay);
        }
    }

    // Listen for a marker click on overlay and open the detail view or expand the overlay
    @Override
    public boolean onMarkerClick(final Marker marker) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The lookup expects every tapped marker to be a key in markerOverlayHashMap; only
                // updateTargets adds markers.
                if (markerOverlayHashMap.get(marker).isExpanded()) {
                    Intent intent = new Intent(getActivity(), TargetDetailActivity.class);
                    // The detail screen gets the target id under the key that Target.jsonExt("Id")
                    // returns.
                    intent.putExtra(Target.jsonExt("Id"), markerTargetHashMap.get(marker).getId());
                    getActivity().startActivity(intent);
                } else {
                    //collapse all other targets
                    Iterator it = markerOverlayHashMap.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        ExploreTargetSummaryOverlay overlay = (ExploreTargetSummaryOverlay) pair.getValue();
                        overlay.collapse();
                        Marker curMarker = (Marker) pair.getKey();
                        curMarker.setIcon(BitmapDescriptorFactory.fromBitmap(overlay.getARViewImage()));
                        curMarker.setAnchor(overlay.getIconAnchorX(), 1.0f);
                    }
                    //expand this one
                    ExploreTargetSummaryOverlay overlay = markerOverlayHashMap.get(marker);
                    overlay.expand();
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(overlay.getARViewImage()));
                    marker.setAnchor(overlay.getIconAnchorX(), 1.0f);
                }
            }
        });
        // Returning true consumes the tap, so the map does not run its default marker handling.
        return true;
    }

    //status monitoring to prevent tagging without gps active
    private void buildAlertMessageNoGps() {
        // The dialog cannot be dismissed by tapping outside it. OK opens the system location
        // settings, and Cancel just closes it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.gps_off))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        Intent gpsSettingsIntent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        gpsSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(gpsSettingsIntent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    //Check whether the GPS is enabled and store the state in gpsEnabled
    private void checkGPSState() {
        final LocationManager locManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts; network location does not make gpsEnabled true.
        gpsEnabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Show dialog notifying user that they need to be logged in to tag
     */
    private void showLoginRequiredDialog() {
        CustomDialogBuilder builder = new CustomDialogBuilder(getActivity());
        builder.setTitle(getString(R.string.login_required_title));
        builder.setMessage(getString(R.string.login_required_message));
        builder.setDividerColor(getResources().getColor(R.color.privavan_blue));
        builder.setTitleColor(getResources().getColor(R.color.privavan_blue));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                dialog.dismiss();
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("Source", "MapExploreFragment");
                // Started from the activity with LOGIN_TO_TAG_REQUEST, so onActivityResult runs on
                // the activity and not on this fragment.
                getActivity().startActivityForResult(intent, LOGIN_TO_TAG_REQUEST);
            }
        });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }
    /**
     * Assigned in gotLocation and cancelled in onDestroy; a later fix replaces the reference.
     */
    PrivavanGetSpatialTargetsTask getSpatialTargetsTask = null;
}
