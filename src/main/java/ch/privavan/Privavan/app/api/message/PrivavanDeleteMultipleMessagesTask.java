/*
 * Deletes a set of messages by starting one PrivavanDeleteOneMessagesTask per message on a
 * four-thread pool and folding their callbacks into a single result. The result starts out as
 * success with NO_ERROR, and any failed single delete changes it to MULTI_DELETE_ERROR.
 * doInBackground blocks until the pool has finished, and onPostExecute then reports the combined
 * outcome to the Callback.
 */
package ch.privavan.Privavan.app.api.message;

import android.os.AsyncTask;

import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.model.Message;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;

public class PrivavanDeleteMultipleMessagesTask extends AsyncTask<Object, Void, Void> implements PrivavanDeleteOneMessagesTask.Callback {

    public interface Callback {
        void onPrivavanDeleteMultipleMessageResponse(boolean success, PrivavanError error);
    }

    private Callback callback;
    private Set<Message> messageSet;

    private HttpResponse response;
    private boolean success = false;
    private PrivavanError responseError;

    public PrivavanDeleteMultipleMessagesTask(Callback callback, Set<Message> messageSet) {
        this.callback = callback;
        this.messageSet = messageSet;
    }


    @Override
    protected Void doInBackground(Object... params) {

        // Check if there is something to delete
        if(messageSet == null || messageSet.size() == 0) {
            // A null or empty set counts as a failure with UNDEFINED, and no request is sent.
            this.success = false;
            this.responseError = PrivavanError.UNDEFINED;
        } else {
            // Starts out as success; only onPrivavanDeleteOneMessageResponse can lower it, so
            // every delete must call back into this object.
            this.success = true;
            this.responseError = PrivavanError.NO_ERROR;

            // If there is, start deleting...
            ExecutorService pool = Executors.newFixedThreadPool(4);

            for(Message msg : messageSet) {
                PrivavanDeleteOneMessagesTask deleteMsgTask = new PrivavanDeleteOneMessagesTask(this, msg);
                // Running on the pool lets up to four deletes run at once, instead of queuing them
                // on AsyncTask's default serial executor.
                deleteMsgTask.executeOnExecutor(pool);
            }
            // shutdown lets the queued deletes finish but accepts no new work; without it,
            // awaitTermination would never return.
            pool.shutdown();
            // wait for every delete, so that their answers reach this task before onPostExecute
            try {
                pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and falls through, so the result reported may not
                // include every delete.
                Thread.currentThread().interrupt();
            }

        }
        return null;
    }

    @Override
    public void onPostExecute(Void v) {
        callback.onPrivavanDeleteMultipleMessageResponse(success, responseError);
    }

    @Override
    public void onPrivavanDeleteOneMessageResponse(boolean success, PrivavanError error) {
        // A later success never resets the flag, so one failure among three deletes still reports
        // false; the single task's own error code is dropped.
        if(!success) {
            this.success = false;
            this.responseError = PrivavanError.MULTI_DELETE_ERROR;
        }
    }
}
