// Stand-in for the DalteNix (CraftAR) AR SDK: a video content (url or content JSON with "video_url").
package com.daltenix;

import org.json.JSONObject;

public class DalteNixContentVideo extends DalteNixContentBase {

	private boolean looping;
	private boolean autoPlay;

	public DalteNixContentVideo(String videoUrl) {
		super(videoUrl);
	}

	public DalteNixContentVideo(JSONObject contentJSON) throws CraftARSDKException {
		super(contentJSON, "video_url");
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}
}
