// Stand-in for the DalteNix (CraftAR) AR SDK: the listener interfaces for clicks and touches on AR contents.
package com.daltenix;

public interface DalteNixTouchEventInterface {

	interface OnContentClickListener {
		void onClick(DalteNixContent content);
	}

	interface OnTouchEventListener {
		void onTouchDown(DalteNixContent content);

		void onTouchIn(DalteNixContent content);

		void onTouchOut(DalteNixContent content);

		void onTouchUp(DalteNixContent content);
	}
}
