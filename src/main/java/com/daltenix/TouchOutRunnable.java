/*
 * Reports a touch-out on one content to its own touch listener, then to the SDK-wide touch
 * listener, skipping whichever is null.
 */
package com.daltenix;

class TouchOutRunnable implements Runnable{
	DalteNixContent mTouchedContent;
	TouchOutRunnable(DalteNixContent content){
		this.mTouchedContent = content;
	}
	public void run() {
		if(mTouchedContent.mTouchEventListener!=null)
			mTouchedContent.mTouchEventListener.onTouchOut(mTouchedContent);
		// Fetched at run time, so a listener set after construction still applies.
		DalteNixTouchEventInterface.OnTouchEventListener sdkTouchEventListener = CraftARSDK.Instance().getContentTouchListener();
		if(sdkTouchEventListener!=null)
			sdkTouchEventListener.onTouchOut(mTouchedContent);
	}
}
