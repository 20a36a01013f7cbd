/*
 * Carries a device's platform name and push handle and turns them into a JSON object for the
 * backend, with one key for each field.
 */
package ch.privavan.Privavan.app.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model class to carry a device's platform and push handle to the backend.
 *
 */
public class DeviceRegistration {
    public static final String JSON_PLATFORM = "Platform";
    public static final String JSON_HANDLE = "Handle";

    private String platform;
    private String handle;

    public DeviceRegistration(final String platform, final String handle) {
        this.platform = platform;
        this.handle = handle;
    }

    /**
     * Builds a new object on each call, so later setter changes appear in the next result. A null
     * field leaves its key out, because put with a null value removes the mapping.
     */
    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSON_PLATFORM, platform);
            jsonObject.put(JSON_HANDLE, handle);
        } catch (JSONException e) {
            Log.e(getClass().getName(), "couldn't parse to json obj");
        }
        return jsonObject;
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
