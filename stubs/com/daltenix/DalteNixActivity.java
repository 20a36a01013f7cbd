// Stand-in for the DalteNix (CraftAR) AR SDK's base activity: calls onPostCreate() once the activity
// is created, and receives the camera's onPreviewStarted / onCameraOpenFailed (from CraftARSDK.startCapture).
package com.daltenix;

import android.app.Activity;
import android.os.Bundle;

public class DalteNixActivity extends Activity {

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onPostCreate();
	}

	public void onPostCreate() {
	}

	public void onPreviewStarted(int width, int height) {
	}

	public void onCameraOpenFailed() {
	}
}
