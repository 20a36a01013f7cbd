// Stand-in for the DalteNix (CraftAR) AR tracking renderer. It keeps the added items; while tracking
// it looks at each camera frame and reports an item as tracked (trackingStarted) while the frame
// matches the item's reference image and as lost (trackingLost) when it no longer does.
package com.daltenix;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class DalteNixTracking {

	public interface TrackingEventsHandler {
		void trackingStarted(DalteNixItemAR trackedItem);

		void trackingLost(DalteNixItemAR trackedItem);

		void trackingTimeoutOver();
	}

	/** Frames without any tracked item after which trackingTimeoutOver is reported (once). */
	static final int TIMEOUT_FRAMES = 20;

	private static final DalteNixTracking instance = new DalteNixTracking();

	private TrackingEventsHandler eventsHandler;
	private final List<DalteNixItemAR> items = new ArrayList<DalteNixItemAR>();
	private final List<DalteNixItemAR> tracked = new ArrayList<DalteNixItemAR>();
	private boolean tracking;
	private int framesWithoutItem;

	private final Runnable trackingTick = new Runnable() {
		@Override
		public void run() {
			if (!tracking) {
				return;
			}
			BufferedImage frame = ImageRecognition.decode(CraftARSDK.Instance().currentFrame());
			for (DalteNixItemAR item : new ArrayList<DalteNixItemAR>(items)) {
				boolean seen = ImageRecognition.matches(frame, item.reference);
				if (seen && !tracked.contains(item)) {
					tracked.add(item);
					if (eventsHandler != null) eventsHandler.trackingStarted(item);
				} else if (!seen && tracked.remove(item)) {
					if (eventsHandler != null) eventsHandler.trackingLost(item);
				}
			}
			if (tracked.isEmpty() && ++framesWithoutItem == TIMEOUT_FRAMES && eventsHandler != null) {
				eventsHandler.trackingTimeoutOver();
			}
			if (tracking) {
				CraftARSDK.Instance().handler().postDelayed(this, CraftARSDK.FRAME_INTERVAL_MS);
			}
		}
	};

	public static DalteNixTracking Instance() {
		return instance;
	}

	public void setTrackingEventsHandler(TrackingEventsHandler handler) {
		this.eventsHandler = handler;
	}

	/** An item without contents has nothing to draw and is refused. */
	public DalteNixError addItem(DalteNixItemAR item) {
		if (item == null || item.getContents().isEmpty()) {
			return new DalteNixError("item has no contents to track");
		}
		items.add(item);
		return null;
	}

	public void startTracking() {
		if (!tracking) {
			tracking = true;
			framesWithoutItem = 0;
			CraftARSDK.Instance().handler().post(trackingTick);
		}
	}

	public void stopTracking() {
		tracking = false;
		tracked.clear();
		CraftARSDK.Instance().handler().removeCallbacks(trackingTick);
	}

	public void removeAllItems() {
		items.clear();
		tracked.clear();
	}

	public boolean isTracking() {
		return tracking;
	}

	/** The contents of the items now tracked: what a touch on the camera view can hit. */
	List<DalteNixContent> trackedContents() {
		List<DalteNixContent> contents = new ArrayList<DalteNixContent>();
		for (DalteNixItemAR item : tracked) {
			contents.addAll(item.getContents());
		}
		return contents;
	}
}
