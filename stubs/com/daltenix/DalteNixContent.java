// Stand-in for the DalteNix (CraftAR) AR SDK: an AR content drawn on a tracked item; clicks and
// touches on it are dispatched through ClickRunnable and the Touch*Runnable classes.
package com.daltenix;

public abstract class DalteNixContent {

	DalteNixTouchEventInterface.OnContentClickListener mClickListener;
	DalteNixTouchEventInterface.OnTouchEventListener mTouchEventListener;

	public void setContentClickListener(DalteNixTouchEventInterface.OnContentClickListener listener) {
		mClickListener = listener;
	}

	public void setContentTouchEventListener(DalteNixTouchEventInterface.OnTouchEventListener listener) {
		mTouchEventListener = listener;
	}
}
