/*
 * Loads messages with an authorized GET, parses the JSON array reply into Message objects and
 * passes them, with a success flag and a PrivavanError, to the Callback on the main thread. The
 * Mode chooses the path: only OTHER_USER appends a user id, while MY_USER and ALL both request
 * /messages. Fields set in doInBackground are read in onPostExecute. A 406 reply is reported as
 * USER_NOT_FOUND.
 */
package ch.privavan.Privavan.app.api.message;

import android.os.AsyncTask;
import android.util.Log;

import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.model.Message;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request messages of the currently logged in user OR
 * messages of a specific user.
 */
public class PrivavanGetMessagesTask extends AsyncTask<Object, Void, Void> {

    /**
     * MY_USER and ALL build the same URL in this task; only OTHER_USER changes the request.
     */
    public enum Mode {
        MY_USER, OTHER_USER, ALL;
    }

    public interface Callback {
        void onPrivavanGetMessagesResponse(boolean success, PrivavanError error, ArrayList<Message> messages);
    }

    private Callback callback;

    private HttpResponse response;
    private boolean success = false;
    private PrivavanError responseError;

    /**
     * Every constructor chains to the three-argument one and overwrites this value, so the
     * one-argument constructor actually gives ALL.
     */
    private Mode mode = Mode.MY_USER;
    private String userId;
    /**
     * Null unless a 200 reply reached parseResponse, so callbacks must allow a null list when
     * success is false.
     */
    private ArrayList<Message> messages;

    public PrivavanGetMessagesTask(Callback callback) {
        this(callback, Mode.ALL, null);
    }

    public PrivavanGetMessagesTask(Callback callback, Mode mode) {
        this(callback, mode, null);
    }

    /**
     * userId is used only in OTHER_USER mode and is ignored otherwise.
     */
    public PrivavanGetMessagesTask(Callback callback, Mode mode, String userId) {
        this.callback = callback;
        this.mode = mode;
        this.userId = userId;
    }

    @Override
    protected Void doInBackground(Object... params) {
        String requestUrl = "/messages";
        if (mode == Mode.OTHER_USER) {
            // Returns before any request, leaving messages null and reporting UNDEFINED.
            if(userId == null || userId.length() == 0) {
                this.success = false;
                this.responseError = PrivavanError.UNDEFINED;
                return null;
            }
            // For example, userId "42" gives /messages/42.
            requestUrl += "/" + userId;
        }
        HttpGet request = new HttpGet("https://api.example" + (requestUrl));
        request.addHeader("Accept", "application/json");

        try {
            response = PrivavanApi.INSTANCE.executeAuthorizedRequest(request);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                // Parsing runs before success is set, so a malformed body falls into the generic
                // catch as UNDEFINED with success false.
                this.parseResponse();
                this.success = true;
                this.responseError = PrivavanError.NO_ERROR;
            } else if(statusCode == 406) {
                // This task is the only one here that maps a status code to USER_NOT_FOUND.
                this.responseError = PrivavanError.USER_NOT_FOUND;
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
        callback.onPrivavanGetMessagesResponse(success, responseError, messages);
    }

    private void parseResponse() throws IOException, JSONException {
        messages = new ArrayList<Message>();

        String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
        // Expects a top-level JSON array; getJSONObject throws for any element that is not an
        // object.
        JSONArray jsonArray = new JSONArray(responseStr);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            Message message = new Message(jsonObject);
            messages.add(message);
        }
    }
}
