package ch.privavan.Privavan.app.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class helps to get the user location either by GPS or network.
 * It returns a location or null, if the location could not be found.
 */
public class LocationHelper {
    Timer timer;
    LocationManager locationManager;
    LocationResult locationResult;
    boolean gpsEnabled = false;
    boolean networkEnabled = false;

    /**
     * Start the location request on the OS.
     * @param context parent context
     * @param result callback
     * @return true, if callback is called
     */
    public boolean getLocation(Context context, LocationResult result) {
        // A new call replaces the stored callback, which both listeners and the timeout report to.
        locationResult = result;

        if (locationManager==null)
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // exceptions will be thrown if provider is not permitted.
        try{
            // If this check throws, the flag keeps its earlier value, which is false on the first
            // call.
            gpsEnabled=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        try{
            networkEnabled=locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        // With no provider enabled nothing is requested and the callback is never called.
        if(!gpsEnabled && !networkEnabled)
            return false;

        if(gpsEnabled)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
        if (networkEnabled)
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);

        timer = new Timer();
        // Fallback after 20000 ms (20 s): if no listener has fired by then, the last known
        // location is reported instead.
        timer.schedule(new GetLastLocation(), 20000);

        return true;
    }


    /**
     * Called when the location could be determined by GPS.
     */
    LocationListener locationListenerGps= new LocationListener() {
        public void onLocationChanged(Location location) {
            // Cancelling the timer first keeps the timeout from reporting a second result.
            timer.cancel();
            locationResult.gotLocation(location);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(locationListenerNetwork);
        }

        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };


    /**
     * This method is called when the location could be determined by a network provider.
     */
    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            timer.cancel();
            locationResult.gotLocation(location);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(locationListenerGps);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * This class is called when the location task is finished (with a result or timed out).
     */
    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            // This runs on the Timer's own thread, so the callback may arrive off the main thread.
            // Removing the listeners stops a late fix from reporting again, and cancelling the
            // timer ends its thread once this task is done.
            timer.cancel();
            locationManager.removeUpdates(locationListenerGps);
            locationManager.removeUpdates(locationListenerNetwork);

            // null reaches the callback only when neither enabled provider has a last known
            // location.
            Location net_loc=null, gps_loc=null;
            if (gpsEnabled)
                gps_loc=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (networkEnabled)
                net_loc=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            //if there are both values prefer the GPS one
            if(gps_loc != null && net_loc != null)
                locationResult.gotLocation(gps_loc);
            else if(gps_loc != null)
                locationResult.gotLocation(gps_loc);
            else if(net_loc != null)
                locationResult.gotLocation(net_loc);
            else
                locationResult.gotLocation(null);
        }
    }

    public static interface LocationResult {
        public void gotLocation(Location location);
    }
}
