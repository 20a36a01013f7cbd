/*
 * Fetches the targets near a coordinate, filtered by a target type, and returns them as a list
 * through the callback interface declared by PrivavanGetTargetsTask. The caller fixes the mode at
 * construction, authenticated by default, and may set the type before execute. Latitude, longitude
 * and radius are passed as the execute arguments. doInBackground picks the endpoint and the
 * authorized or plain request from the mode, and on status 200 parseResponse turns the JSON array
 * body into Target objects. Network and other errors map to PrivavanError values the same way as
 * in the other target tasks.
 */
package ch.privavan.Privavan.app.api.target;

import android.os.AsyncTask;
import android.util.Log;

import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.model.Target;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task that fetches the targets around a location from the server api,
 * filtered by target type.
 */

public class PrivavanGetSpatialTargetsTask extends AsyncTask<Object, Void, Void> {

	private boolean success = false;
	private PrivavanError responseError;
	/**
	 * Typed with the callback interface of PrivavanGetTargetsTask, so any listener written for
	 * that task can receive spatial results too.
	 */
	private PrivavanGetTargetsTask.Callback callback;
	private HttpResponse response;
	private List<Target> targets;
	/**
	 * Defaults to ALL. setTargetType has to be called before execute for the change to reach the
	 * query string.
	 */
	private Target.Type targetType = Target.Type.ALL;
	
	
	public enum Mode {
		ANONYMOUS,
		AUTHENTICATED;
	}
	
	/**
	 * The one-argument constructor keeps this AUTHENTICATED default.
	 */
	private Mode mode = Mode.AUTHENTICATED;
	
	public PrivavanGetSpatialTargetsTask(PrivavanGetTargetsTask.Callback callback) {
		this.callback = callback;
	}
	
	public PrivavanGetSpatialTargetsTask(PrivavanGetTargetsTask.Callback callback, Mode mode) {
		this.callback = callback;
		this.mode = mode;
	}
	
	public void setTargetType(Target.Type type){
		targetType = type;
	}

	@Override
	protected Void doInBackground(Object... params) {
//		TODO: after mandatory functionality has been implemented:
//		implement more elegant solution to handle method parameters...
		double lat = (Double) params[0];
		// The arguments must be a boxed Double latitude, a Double longitude and an Integer radius,
		// in that order. Other types throw ClassCastException here, before the try block, so the
		// error mapping below never sees them.
		double lon = (Double) params[1];
		int radius = (Integer) params[2];
		
		String requestUrl;
		// ANONYMOUS queries the separate blkb spatial endpoint and is later sent with
		// executeRequest. AUTHENTICATED uses the general endpoint and executeAuthorizedRequest.
		switch (mode) {
			case ANONYMOUS:	requestUrl = "/spatial/blkb/targets"; break;
			case AUTHENTICATED: requestUrl = "/spatial/targets"; break;
			default: return null;
		}
		
		//request adds target type
		String reqStr = "https://backend.example" + requestUrl + "?type=" + targetType.toString() + "&longitude=" + lon + "&latitude=" + lat + "&radius=" + radius;
        // The query puts the type's text first, then longitude before latitude. For example, lat
        // 47.5, lon 7.6 and radius 500 give type=<type>&longitude=7.6&latitude=47.5&radius=500.
        HttpGet request = new HttpGet(reqStr);
		Log.d(getClass().getSimpleName(),"PrivavanGetSpatialTargetsTask REQUEST STRING: " + reqStr);		
		request.addHeader("Accept", "application/json");
		
		try {
			if (mode == Mode.AUTHENTICATED) {
				response = PrivavanApi.INSTANCE.executeAuthorizedRequest(request);
			} else {
				response = PrivavanApi.INSTANCE.executeRequest(request);	
			}
			if (response.getStatusLine().getStatusCode() == 200) {				
				// Parsing comes before success is set, so a malformed body leaves success false
				// through the catch blocks.
				parseResponse();
                this.success = true;
                this.responseError = PrivavanError.NO_ERROR;
			} else {
                this.responseError = PrivavanError.UNDEFINED;
			}
			
		} catch (UnknownHostException e) {
			Log.d(getClass().getSimpleName(),"Couldn't reach server. No internet? " + e.getMessage());
			this.responseError = PrivavanError.NO_CONNECTION;
		} catch (IOException e) { // including SocketTimeoutException
			Log.d(getClass().getSimpleName(),"TIMEOUT Couldn't reach server. Slow internet? " + e.getMessage());
			this.responseError = PrivavanError.REQUEST_TIMEOUT_ERROR;
		} catch (Exception e) {
			Log.d(getClass().getSimpleName(), "Error sending or parsing request: " + e.getMessage());
			this.responseError = PrivavanError.UNDEFINED;
		}
		return null;
	}
	
	@Override
	public void onPostExecute(Void v) {
		callback.onPrivavanGetTargetsResponse(success, responseError, targets);
	}
	
	private void parseResponse() throws IOException, JSONException {
		// The list is created before the body is read. If an element fails to parse, the callback
		// still receives the targets read so far, next to success false.
		this.targets = new ArrayList<Target>();
		String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
		JSONArray jsonArray = new JSONArray(responseStr);
		
		// Every array element must be a JSON object, and Target's constructor maps its fields.
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			Target target = new Target(jsonObject);
			targets.add(target);
		}
	}
}
