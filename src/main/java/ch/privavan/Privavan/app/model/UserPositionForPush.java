package ch.privavan.Privavan.app.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model class to carry the user position (and the device type) to the backend,
 * which uses it to push the tags nearby.
 */
public class UserPositionForPush {
    public static final String JSON_LONGITUDE = "Longitude";
    public static final String JSON_LATITUDE = "Latitude";
    public static final String JSON_TYPE = "Type";

    private String longitude;
    private String latitude;
    private String type;

    public UserPositionForPush(final String longitude, final String latitude, final String type) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.type = type;
    }

    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSON_LONGITUDE, longitude);
            jsonObject.put(JSON_LATITUDE, latitude);
            jsonObject.put(JSON_TYPE, type);
        } catch (JSONException e) {
            Log.e(getClass().getName(), "couldn't parse to json obj");
        }
        return jsonObject;
    }
}
