/*
 * Sends one authorized HTTP DELETE for a message's receiver entry and reports a success flag and a
 * PrivavanError to its Callback on the main thread. The message id and the receiver id form the
 * path, and only status 200 counts as success. PrivavanDeleteMultipleMessagesTask runs many of
 * these and combines their callbacks.
 */
package ch.privavan.Privavan.app.api.message;

import android.os.AsyncTask;
import android.util.Log;

import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.model.Message;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;

public class PrivavanDeleteOneMessagesTask extends AsyncTask<Object, Void, Void> {

    public interface Callback {
        void onPrivavanDeleteOneMessageResponse(boolean success, PrivavanError error);
    }

    private Callback callback;
    /**
     * May be null; doInBackground checks it and its two ids before building any request.
     */
    private Message msg;

    private HttpResponse response;
    private boolean success = false;
    private PrivavanError responseError;

    public PrivavanDeleteOneMessagesTask(Callback callback, Message msg) {
        this.callback = callback;
        this.msg = msg;
    }

    @Override
    protected Void doInBackground(Object... params) {
        // If the message or either id is missing, the result is UNDEFINED and no request is made.
        if(msg == null || msg.getId() == null || msg.getReceiverId() == null) {
            this.success = false;
            this.responseError = PrivavanError.UNDEFINED;
        } else {

            // The message id comes before the receiver id here; id "m1" with receiver "u2" gives
            // /messages/receivers/m1/u2.
            String requestUrl = "/messages/receivers/" + msg.getId() + "/" + msg.getReceiverId();
            HttpDelete request = new HttpDelete("https://api.example" + requestUrl);
            request.addHeader("Accept", "application/json");

            try {
                response = PrivavanApi.INSTANCE.executeAuthorizedRequest(request);
                int statusCode = response.getStatusLine().getStatusCode();
                // Only 200 is success; every other status, including other 2xx codes, maps to
                // UNDEFINED.
                if (statusCode == 200) {
                    this.success = true;
                    this.responseError = PrivavanError.NO_ERROR;
                } else {
                    this.responseError = PrivavanError.UNDEFINED;
                    this.success = false;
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
        // Runs on the main thread; when the caller is the multi-delete task, this is where that
        // task's combined result is updated.
        callback.onPrivavanDeleteOneMessageResponse(success, responseError);
    }
}
