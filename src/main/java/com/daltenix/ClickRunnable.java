/*
 * Reports a click on one content to its own click listener, then to the SDK-wide one, skipping
 * whichever is null.
 */
package com.daltenix;

class ClickRunnable implements Runnable{
	DalteNixContent mClickedContent;
	ClickRunnable(DalteNixContent content){
		this.mClickedContent = content;
	}
	public void run() {
		if(mClickedContent.mClickListener!=null)
			mClickedContent.mClickListener.onClick(mClickedContent);
		// Looked up when run, not when built, so the current SDK listener gets the click.
		DalteNixTouchEventInterface.OnContentClickListener sdkClickEventListener = CraftARSDK.Instance().getContentClickListener();
		if(sdkClickEventListener!=null)
			sdkClickEventListener.onClick(mClickedContent);
	}
}
