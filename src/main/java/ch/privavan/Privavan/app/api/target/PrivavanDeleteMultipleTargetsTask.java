/*
 * Deletes a set of targets by handing each one to its own single-target delete task. The tasks run
 * on a four-thread pool that doInBackground creates. The batch starts as a success with NO_ERROR,
 * and each child reports back through the single-target callback, which can only turn the result
 * into a failure. Once the pool has shut down and been awaited, onPostExecute passes the combined
 * flag and error to the caller's callback. A null or empty set is rejected at once with UNDEFINED,
 * and no request is sent.
 */
package ch.privavan.Privavan.app.api.target;

import android.os.AsyncTask;

import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.model.Target;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;

/**
 *	Task that deletes a set of targets 
 *	by starting one delete task per target
 *
 */

public class PrivavanDeleteMultipleTargetsTask extends AsyncTask<Object, Void, Void> implements PrivavanDeleteOneTargetTask.Callback {
	
	private boolean success = false;
	private PrivavanError responseError;
	private Callback callback;
	private HttpResponse response;	
	private Set<Target> targetSet;

	public PrivavanDeleteMultipleTargetsTask(Callback callback, Set<Target> targetSet) {
		this.callback = callback;
		this.targetSet = targetSet;
	}
	
	@Override
	protected Void doInBackground(Object... params) {		
		if (targetSet != null && targetSet.size() != 0) {
			
			this.success = true;
			this.responseError = PrivavanError.NO_ERROR;
			
			// At most four deletes run at the same time, so a set of ten targets is worked through
			// four at a time.
			ExecutorService pool = Executors.newFixedThreadPool(4);
			
			for(Target t: targetSet){				
				PrivavanDeleteOneTargetTask deleteTargetTask = new PrivavanDeleteOneTargetTask(this, t);
				deleteTargetTask.executeOnExecutor(pool);				
			}
			
			// shutdown takes no new work but lets the deletes already submitted finish, and
			// awaitTermination with Long.MAX_VALUE then blocks with no practical time limit.
			pool.shutdown();
			// wait for every delete, so that their answers reach this task before onPostExecute
			try {
				pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag instead of swallowing it; the batch result keeps
				// whatever the children reported before the interrupt.
				Thread.currentThread().interrupt();
			}
		} else{
            this.success = false;
            this.responseError = PrivavanError.UNDEFINED;
		}
	
		return null;
	}
	
	@Override
	public void onPostExecute(Void v) {
		callback.onPrivavanDeleteMultipleTargetsResponse(success, responseError);
	}
	
	/* Callback hook
	 * watch states of multiple Delete request
     * (non-Javadoc)
	 * @see ch.privavan.Privavan.app.api.target.PrivavanDeleteOneTargetTask.Callback#onPrivavanDeleteOneTargetResponse(boolean, ch.privavan.Privavan.app.api.PrivavanError)
	 */
	@Override
	public void onPrivavanDeleteOneTargetResponse(boolean success, PrivavanError error) {
		// A failure only ever lowers the shared result, and a later success never raises it again.
		// With three targets where one fails, the caller gets false and MULTI_DELETE_ERROR.
		if(!success){
			this.success = false;
			this.responseError = PrivavanError.MULTI_DELETE_ERROR;
		} 		
		// else -> nothing to do
	}
	
	public interface Callback {
		public void onPrivavanDeleteMultipleTargetsResponse(boolean success, PrivavanError error);
	}
}
