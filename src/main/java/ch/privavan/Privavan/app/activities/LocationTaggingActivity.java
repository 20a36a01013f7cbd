package ch.privavan.Privavan.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.helper.LocationHelper;
import ch.privavan.Privavan.app.manager.Manager;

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
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user pick a tag position on a map, starting from the device location. The position,
 * altitude and accuracy are then passed on to TagDetailActivity.
 */
public class LocationTaggingActivity extends Activity implements LocationHelper.LocationResult, GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener {
	
	private TextView latitude,longitude;
	private LocationHelper locationHelper;
	private MapView mMapView;
    private GoogleMap googleMap;
    private Marker marker;
    private Geocoder geocoder;
    private ImageView locationTagImage;
    private Double gpsAccuracy;
    private Double tagAltitude;
    private LatLng tagPosition;
    public static final String TAG = "LocationTaggingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_tagging);
        this.getActionBar().setHomeButtonEnabled(true);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        
        latitude = (TextView)findViewById(R.id.latitude);
        longitude = (TextView)findViewById(R.id.longitude);
        
        locationTagImage = (ImageView) findViewById(R.id.location_tag_image);
    	
		// Gets the MapView from the XML layout and creates it
	    mMapView = (MapView) findViewById(R.id.mapView);
	    // MapView needs the activity's lifecycle calls forwarded to it; here onCreate and onResume
	    // are forwarded right away, the others from the matching callbacks below.
	    mMapView.onCreate(savedInstanceState);
	
	    mMapView.onResume();
	
	    // googleMap is only assigned in this callback, and updateMarker uses it.
	    mMapView.getMapAsync(new OnMapReadyCallback() {
			
			@Override
			public void onMapReady(GoogleMap myMap) {

				googleMap = myMap;

				googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			          
					@Override
					public void onMapClick (LatLng newPosition) {
						
			        	  updateMarker(newPosition);
			        	  
			          }
		                
				});
				googleMap.setOnMarkerClickListener(LocationTaggingActivity.this);
				googleMap.setOnMarkerDragListener(LocationTaggingActivity.this);
				
				// The location is asked for only now, so gotLocation always finds the map. It
				// posts its UI work with runOnUiThread.
				locationHelper.getLocation(LocationTaggingActivity.this, LocationTaggingActivity.this);
			}
		});
	    try {
	    	
	        MapsInitializer.initialize(getApplicationContext());
	        
	    } catch (Exception e) { e.printStackTrace(); }
	    
		geocoder = new Geocoder(this, Locale.getDefault());
		locationHelper = new LocationHelper();
    	
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	// Home closes the screen and reports the item as handled. Other items go to the
    	// superclass.
    	boolean result = true;

    	switch (item.getItemId()) {

			case android.R.id.home:

			this.finish();
			break;

			default:

			result = super.onOptionsItemSelected(item);

    	}

    	return result;

    }

	public void gotLocation(final Location location){
    	
        // A null location is ignored, so altitude and accuracy stay unset and the marker stays
        // where it was.
        if (location!=null) {
        	
        	//Got the location!  
        	
        	runOnUiThread(new Runnable() {
            	@Override
                public void run() {
                	Toast.makeText(Manager.getContext(), getString(R.string.got_location), Toast.LENGTH_SHORT).show();
                }
            });
			
			final CameraPosition cameraPosition = new CameraPosition.Builder()
			.target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(15).build();
			
			final LatLng curPosition = new LatLng(location.getLatitude(), location.getLongitude());

			// Widens the float through its decimal string, so 3.7f becomes 3.7 rather than
			// 3.700000047683716.
			gpsAccuracy = Double.parseDouble(new Float(location.getAccuracy()).toString());
			tagAltitude = location.getAltitude();
			
			runOnUiThread(new Runnable() {
            	@Override
                public void run() {
    				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            		updateMarker(curPosition);
                }
            });
			
        }
        
    }

	/**
	 * Consuming the click keeps the map from centring on the marker or opening its info window.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {

		//return true if you do not want to also perform the default action
		
		return true;
		
	}

	@Override
	public void onMarkerDrag(Marker marker) {
		
		
		
	}

	@Override
	public void onMarkerDragStart(Marker marker) {

		

	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		
		// The geocode lookup and the static map refresh once, when the drag ends, not on every
		// move.
		updateMarker(marker.getPosition());

	}
	
	//Moves or creates the marker at the given position and updates the shown location details
    public void updateMarker(LatLng newPosition){
    	
        // The first position creates the marker and later ones move it. tagPosition always follows
        // the latest position.
        if(marker == null){
        	
            marker = googleMap.addMarker(new MarkerOptions()
            .position(newPosition)
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ghost_marker)));
            
            tagPosition = newPosition;
            
        }else{
        	
            marker.setPosition(newPosition);
            tagPosition = newPosition;
            
        }
        
		final double lat = newPosition.latitude;
		final double lon = newPosition.longitude;

        // Geocoding blocks while it waits for the lookup, so it runs off the UI thread and the
        // title follows when it is done. Tasks run one after another, so the latest title wins.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Get just a single address.
                List<Address> addresses = null;
                try {
                    // Failures are only logged and lead to the default title.
                    addresses = geocoder.getFromLocation(lat, lon, 1);
                } catch (IOException ioException) {
                    // Catch network or other I/O problems.
                    String errorMessage = "Service not available";
                
                    Log.i(TAG, errorMessage, ioException);
                } catch (IllegalArgumentException illegalArgumentException) {
                    // Catch invalid latitude or longitude values.
                    String errorMessage = "Invalid latitude or longitude";
                
                    Log.i(TAG, errorMessage + ". " +
                            "Latitude = " + lat + ", Longitude = " +
                            lon, illegalArgumentException);
                }

                // Handle case where no address was found.
                String markerTitle = "";
                if (addresses != null && addresses.size() > 0) {
            	
                    for(int i=0; i<=addresses.get(0).getMaxAddressLineIndex();i++){
                	
                    	markerTitle += addresses.get(0).getAddressLine(i) + "\n";
                
                    }
                }

                // Used when no address lines came back, including after a geocoder error.
                if(markerTitle == null || markerTitle.isEmpty())
                        markerTitle = "Tagging Location";
                return markerTitle;
            }

            @Override
            protected void onPostExecute(String markerTitle) {
                marker.setTitle(markerTitle);
                marker.showInfoWindow();
            }
        }.execute();
        
        	marker.setPosition(newPosition);
            marker.setDraggable(true);
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ghost_marker));

            latitude.setText(Double.toString(lat));
            longitude.setText(Double.toString(lon));

            
            // A 400x400 static map centred on and marked at the chosen point, at the same zoom 15
            // as the camera.
            final String staticMapUrlString = "http://maps.google.com/maps/api/staticmap?center=" + lat + "," + lon + "&markers=" + lat + "," + lon + "&zoom=15&size=400x400";	
            
            Picasso.with(this).load(staticMapUrlString).into(locationTagImage);

    }

    /**
     * Altitude and accuracy are filled only by gotLocation, so they are left out until a location
     * fix has arrived. The extras travel in a Bundle under "bundle", plus a Source string naming
     * this screen.
     */
    public void inputTagDetails(View view){
    	
    	Intent intent = new Intent (this, TagDetailActivity.class);
		Bundle args = new Bundle();

		args.putParcelable("taglocation", tagPosition);
		args.putParcelable("taglocation", tagPosition);
		if (tagAltitude != null)
			args.putDouble("tagaltitude", tagAltitude);
		if (gpsAccuracy != null)
			args.putDouble("gpsaccuracy", gpsAccuracy);
		intent.putExtra("bundle", args);
		intent.putExtra("Source", "LocationTaggingActivity");
		
		startActivity(intent);
    	
    }
    
}
