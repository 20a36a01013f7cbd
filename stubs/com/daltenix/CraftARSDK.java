// Stand-in for the DalteNix (CraftAR) AR SDK entry point: the camera, the finder that hands camera
// frames to the search controller, scene capture and the SDK-wide content listeners. The camera's
// frames come from the image file named by the system property daltenix.camera.frame (read anew for
// every frame); with none set, or a file that is no image, the camera fails to open and gives no frames.
package com.daltenix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

public class CraftARSDK {

	public interface TakeARSceneCallback {
		void onARSceneCaptured(Bitmap bitmap);
	}

	/** Time between two frames handed to the search controller while the finder runs. */
	static final long FRAME_INTERVAL_MS = 500;

	private static final CraftARSDK instance = new CraftARSDK();

	private Context context;
	private Handler handler;
	private String framePath;
	private ImageRecognition.SearchController searchController;
	private boolean finding;
	private DalteNixTouchEventInterface.OnContentClickListener contentClickListener;
	private DalteNixTouchEventInterface.OnTouchEventListener contentTouchListener;

	private final Runnable finderTick = new Runnable() {
		@Override
		public void run() {
			if (!finding) {
				return;
			}
			byte[] frame = currentFrame();
			if (frame != null && searchController != null) {
				searchController.search(frame);
			}
			if (finding) {
				handler().postDelayed(this, FRAME_INTERVAL_MS);
			}
		}
	};

	public static CraftARSDK Instance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
	}

	Handler handler() {
		if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}

	/**
	 * Opens the camera (the frame file) and tells the activity whether its preview started. A new
	 * camera session starts with nothing searched or tracked.
	 */
	public void startCapture(final DalteNixActivity activity) {
		stopFinder();
		DalteNixTracking.Instance().stopTracking();
		DalteNixTracking.Instance().removeAllItems();
		framePath = System.getProperty("daltenix.camera.frame");
		final BufferedImage first = ImageRecognition.decode(currentFrame());
		handler().post(new Runnable() {
			@Override
			public void run() {
				if (first == null) {
					Log.w("CraftARSDK", "camera open failed, no readable frame at " + framePath);
					activity.onCameraOpenFailed();
				} else {
					activity.onPreviewStarted(first.getWidth(), first.getHeight());
				}
			}
		});
	}

	/** The current camera frame (the encoded image), or null when there is none. */
	byte[] currentFrame() {
		if (framePath == null) {
			return null;
		}
		try {
			return Files.readAllBytes(new File(framePath).toPath());
		} catch (Exception e) {
			return null;
		}
	}

	public void setSearchController(ImageRecognition.SearchController searchController) {
		this.searchController = searchController;
	}

	public void startFinder() {
		if (!finding) {
			finding = true;
			handler().postDelayed(finderTick, FRAME_INTERVAL_MS);
		}
	}

	public void stopFinder() {
		finding = false;
		handler().removeCallbacks(finderTick);
	}

	/** Captures the scene: the current frame as a bitmap, or null without a frame. */
	public void takeARSceneCapture(final TakeARSceneCallback callback) {
		byte[] frame = currentFrame();
		final Bitmap bitmap = frame == null ? null : BitmapFactory.decodeByteArray(frame, 0, frame.length);
		handler().post(new Runnable() {
			@Override
			public void run() {
				callback.onARSceneCaptured(bitmap);
			}
		});
	}

	public void setContentClickListener(DalteNixTouchEventInterface.OnContentClickListener listener) {
		contentClickListener = listener;
	}

	public DalteNixTouchEventInterface.OnContentClickListener getContentClickListener() {
		return contentClickListener;
	}

	public void setContentTouchListener(DalteNixTouchEventInterface.OnTouchEventListener listener) {
		contentTouchListener = listener;
	}

	public DalteNixTouchEventInterface.OnTouchEventListener getContentTouchListener() {
		return contentTouchListener;
	}
}
