/*
 * Marks a message as read for a user by sending an authorized PATCH to
 * /messages/receivers/{user}/{message}/read, then reports a success flag and a PrivavanError to
 * the Callback on the main thread. Both ids come from the constructor, and execute arguments are
 * ignored. The request carries no body, only an Accept header, and only status 200 counts as
 * success.
 */
package ch.privavan.Privavan.app.api.message;

import android.os.AsyncTask;
import android.util.Log;

import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPatch;

public class PrivavanUpdateMessageTask extends AsyncTask<Object, Void, Void> {

    public interface Callback {
        void onPrivavanUpdateMessageResponse(boolean success, PrivavanError error);
    }

    private Callback callback;

    private HttpResponse response;
    private boolean success = false;
    private PrivavanError responseError;

    /**
     * Both ids must be non-null and non-empty, or doInBackground skips the request.
     */
    private String userId;
    private String messageId;

    public PrivavanUpdateMessageTask(Callback callback, String userId, String messageId) {
        this.callback = callback;
        this.userId = userId;
        this.messageId = messageId;
    }

    @Override
    protected Void doInBackground(Object... params) {
        String requestUrl = "/messages/receivers/";

        // If either id is missing or empty, the result is UNDEFINED with success false and nothing
        // is sent.
        if(userId == null || userId.length() == 0 || messageId == null || messageId.length() == 0) {
            this.success = false;
            this.responseError = PrivavanError.UNDEFINED;
        } else {
            // The user id comes first here; userId "u2" with messageId "m1" gives
            // /messages/receivers/u2/m1/read, the opposite order from the single-delete path.
            requestUrl = requestUrl + userId + "/" + messageId + "/read";
            HttpPatch request = new HttpPatch("https://api.example" + requestUrl);
            request.addHeader("Accept", "application/json");

            try {
                response = PrivavanApi.INSTANCE.executeAuthorizedRequest(request);
                // Any status other than 200 is UNDEFINED, and success keeps its initial false.
                if (response.getStatusLine().getStatusCode() == 200) {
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
        }
        return null;
    }

    @Override
    public void onPostExecute(Void v) {
        // Runs on the main thread after doInBackground, reading the fields it set.
        callback.onPrivavanUpdateMessageResponse(success, responseError);
    }
}
