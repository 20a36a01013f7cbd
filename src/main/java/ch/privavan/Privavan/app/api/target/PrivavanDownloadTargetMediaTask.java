/*
 * Downloads a target's media from its media URL into the app's internal files directory and hands
 * the resulting File to the callback. The file name is the target id plus an extension chosen from
 * the media type. The resolved path must lie inside the files directory, and the body is streamed
 * to disk in 50-byte chunks. Any exception, or a path outside the directory, ends as BAD_REQUEST
 * with success false. The callback receives the File and the target whether or not the download
 * succeeded.
 */
package ch.privavan.Privavan.app.api.target;

import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.util.Log;

import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 *	Task that downloads the media file associated with a target into internal memory 
 */

public class PrivavanDownloadTargetMediaTask extends AsyncTask<Object, Void, Void> {
	
	private boolean success = false;
	private PrivavanError responseError;
	private Callback callback;
	private Target target;
	private File targetMediaFile;
	private String fileName;
	
	
	public PrivavanDownloadTargetMediaTask(Callback callback, Target target) {
    	this.callback = callback;
    	this.target = target;
    }

    @Override
    protected void onPreExecute() {    
        super.onPreExecute();
    }

	@Override
	protected Void doInBackground(Object... params) {
		
		ContextWrapper cw = new ContextWrapper(Manager.getContext().getApplicationContext());
		
		// Check Media type to get right file ending
		if (target.getMediaType().toString().equals("image")) 	fileName = target.getId()+ ".jpg";
		else if (target.getMediaType().toString().equals("audio")) fileName = target.getId()+ ".mp3";
		else if (target.getMediaType().toString().equals("video")) fileName = target.getId()+ ".mp4";
		else if (target.getMediaType().toString().equals("3d")) fileName = target.getId()+ ".zip";
		
		// The path joins the app-private files directory with a name built from id and type; for
		// example, an audio target with id 42 becomes 42.mp3 there.
		targetMediaFile = new File(cw.getBaseContext().getFilesDir(), fileName);
		Log.i("DownloadTargetMediaTask", "Target Media Filepath " + targetMediaFile);
			
		try {
			// Canonical paths resolve ".." and symbolic links, so a name that would land outside
			// the files directory fails the check. The added separator also rejects a sibling
			// directory whose name only starts with the same prefix, such as files2 next to files.
			if (!isInsideDirectory(cw.getBaseContext().getFilesDir(), targetMediaFile)) {
				success = false;
				responseError = PrivavanError.BAD_REQUEST;
				return null;
			}
			URL url = new URL(target.getMediaUrl());
			Log.i("DownloadTargetMediaTask", "Target Media URL: " + target.getMediaUrl());
			
			// try-with-resources closes both streams even when a read or write throws; the
			// exception then falls through to the outer catch.
			try (InputStream input = url.openStream();
					OutputStream output = new FileOutputStream(targetMediaFile.getPath())) {
				byte data[] = new byte[50];
				int count;
				// read returns -1 at the end of the stream, which ends the loop, and each pass
				// writes exactly the bytes read, never more than 50.
				while ((count = input.read(data, 0, data.length)) >= 0) {
					output.write(data, 0, count);
				}
			}
			Log.i("DownloadTargetMediaTask", "Target File Size" + targetMediaFile.length());
			success = true;
		} catch (Exception e) {
			success = false;
			responseError = PrivavanError.BAD_REQUEST;
		}

		return null;
	}
	
	@Override
	public void onPostExecute(Void v) {
		callback.onDownloadTargetMediaResponse(success, responseError, targetMediaFile, target);		
	}
	
	/**
	 * Throws IOException when a canonical path cannot be resolved; the caller's catch turns that
	 * into BAD_REQUEST.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String basePath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath + File.separator);
	}
	
	public interface Callback {
		public void onDownloadTargetMediaResponse(boolean success, PrivavanError error, File targetMediaFile, Target target);
	}
}
