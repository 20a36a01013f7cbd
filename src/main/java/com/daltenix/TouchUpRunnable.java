/*
 * Reports a touch-up on one content to its own touch listener, then to the SDK-wide touch
 * listener, skipping whichever is null.
 */
package com.daltenix;

class TouchUpRunnable implements Runnable{
	DalteNixContent mTouchedContent;
	TouchUpRunnable(DalteNixContent content){
		this.mTouchedContent = content;
	}
	public void run() {
		if(mTouchedContent.mTouchEventListener!=null)
			mTouchedContent.mTouchEventListener.onTouchUp(mTouchedContent);
		// Fetched at run time, so a listener set after construction still applies.
		DalteNixTouchEventInterface.OnTouchEventListener sdkTouchEventListener = CraftARSDK.Instance().getContentTouchListener();
		if(sdkTouchEventListener!=null)
			sdkTouchEventListener.onTouchUp(mTouchedContent);
	}
}
