/*
 * Fetches the activity list over HTTP on a background thread, turns each element of the JSON array
 * reply into an Action, and hands the outcome to a Callback on the main thread. doInBackground
 * builds the URL, optionally with a since query, and sends it through
 * PrivavanApi.INSTANCE.executeRequest rather than the authorized call the message tasks use. It
 * stores the success flag, the error code and the parsed list in fields, and onPostExecute then
 * passes those fields to the callback.
 */
package ch.privavan.Privavan.app.api.activity;

import android.os.AsyncTask;
import android.util.Log;

import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.model.Action;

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

public class PrivavanGetUserActivitiesTask extends AsyncTask<Object, Void, Void> {

    public interface Callback {
        void onPrivavanGetUserActivitiesResponse(boolean success, PrivavanError error, List<Action> actions);
    }

    /**
     * Called exactly once, from onPostExecute, with no null check, so a callback must be supplied.
     */
    private Callback callback;



    private HttpResponse response;
    private boolean success = false;
    private PrivavanError responseError;

    /**
     * Stays null unless a 200 reply reaches parseResponse; if parsing fails partway, the partly
     * filled list is still passed on with success false.
     */
    private List<Action> actions;


    public PrivavanGetUserActivitiesTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Object... params) {
        String requestStr = "http://api.example/activities";
        // Only the first execute argument is read, and it is cast to String; for example "24"
        // gives the URL ending in /activities?since=24.
        if (params.length > 0) {
            String sinceHours = (String) params[0];
            requestStr += "?since=" + sinceHours;
        }
        HttpGet request = new HttpGet(requestStr);
        request.addHeader("Accept", "application/json");

        try {
            response = PrivavanApi.INSTANCE.executeRequest(request);
            // Any status other than 200 is reported as UNDEFINED and its body is not parsed.
            if (response.getStatusLine().getStatusCode() == 200) {
                this.parseResponse();
                // Set only after parseResponse returns, so a JSON error leaves success false and
                // the generic catch reports UNDEFINED.
                this.success = true;
                this.responseError = PrivavanError.NO_ERROR;
            } else {
                this.responseError = PrivavanError.UNDEFINED;
            }
        } catch (UnknownHostException e) {
            Log.d(getClass().getSimpleName(), "Couldn't reach server. No internet? " + e.getMessage());
            this.responseError = PrivavanError.NO_CONNECTION;
        } catch (IOException e) {
            Log.d(getClass().getSimpleName(), "TIMEOUT Couldn't reach server. Slow internet? " + e.getMessage());
            this.responseError = PrivavanError.REQUEST_TIMEOUT_ERROR;
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), "Error sending or parsing request: " + e.getMessage());
            this.responseError = PrivavanError.UNDEFINED;
        }

        return null;
    }

    @Override
    public void onPostExecute(Void v) {
        callback.onPrivavanGetUserActivitiesResponse(success, responseError, actions);
    }

    private void parseResponse() throws IOException, JSONException {
        actions = new ArrayList<Action>();

        // Reads the whole body as UTF-8; the top level must be a JSON array of objects, or
        // JSONException ends the parse.
        String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
        JSONArray jsonArray = new JSONArray(responseStr);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            Action action = new Action(jsonObject);
            actions.add(action);
        }
    }
}
