// Stand-in for the DalteNix (CraftAR) AR SDK's camera view: shows the current camera frame and passes
// clicks and touches on it to the contents of the tracked items (ClickRunnable, Touch*Runnable).
package com.daltenix;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Shows the camera frame read once when the view is attached, as a fixed background, where the
 * real camera view shows a live preview; every click and touch goes to all contents of the tracked
 * items, wherever it landed.
 */
public class DalteNixCameraView extends FrameLayout {

	private boolean touchInside;

	public DalteNixCameraView(Context context) {
		super(context);
	}

	public DalteNixCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		byte[] frame = CraftARSDK.Instance().currentFrame();
		if (frame != null) {
			setBackground(new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(frame, 0, frame.length)));
		}
	}

	@Override
	public boolean performClick() {
		for (DalteNixContent content : DalteNixTracking.Instance().trackedContents()) {
			CraftARSDK.Instance().handler().post(new ClickRunnable(content));
		}
		return super.performClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean inside = event.getX() >= 0 && event.getY() >= 0 && event.getX() < getWidth() && event.getY() < getHeight();
		for (DalteNixContent content : DalteNixTracking.Instance().trackedContents()) {
			Runnable dispatch = null;
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					dispatch = new TouchDownRunnable(content);
					break;
				case MotionEvent.ACTION_MOVE:
					if (inside != touchInside) {
						dispatch = inside ? new TouchInRunnable(content) : new TouchOutRunnable(content);
					}
					break;
				case MotionEvent.ACTION_UP:
					dispatch = new TouchUpRunnable(content);
					break;
				case MotionEvent.ACTION_CANCEL:
					dispatch = touchInside ? new TouchOutRunnable(content) : null;
					break;
				default:
			}
			if (dispatch != null) {
				CraftARSDK.Instance().handler().post(dispatch);
			}
		}
		touchInside = event.getActionMasked() == MotionEvent.ACTION_DOWN || (inside && event.getActionMasked() == MotionEvent.ACTION_MOVE);
		return super.onTouchEvent(event);
	}
}
