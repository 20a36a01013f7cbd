/*
 * Reports a touch-down on one content to its own touch listener, then to the SDK-wide touch
 * listener, skipping whichever is null.
 */
package com.daltenix;

class TouchDownRunnable implements Runnable{
	DalteNixContent mTouchedContent;
	TouchDownRunnable(DalteNixContent content){
		this.mTouchedContent = content;
	}
	public void run() {
		if(mTouchedContent.mTouchEventListener!=null)
			mTouchedContent.mTouchEventListener.onTouchDown(mTouchedContent);
		// Fetched at run time, so a listener set after construction still applies.
		DalteNixTouchEventInterface.OnTouchEventListener sdkTouchEventListener = CraftARSDK.Instance().getContentTouchListener();
		if(sdkTouchEventListener!=null)
			sdkTouchEventListener.onTouchDown(mTouchedContent);
	}
}
