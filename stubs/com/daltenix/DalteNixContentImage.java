// Stand-in for the DalteNix (CraftAR) AR SDK: an image content (uri or content JSON with "image_url").
package com.daltenix;

import org.json.JSONObject;

public class DalteNixContentImage extends DalteNixContentBase {

	public DalteNixContentImage(String imageUri) {
		super(imageUri);
	}

	public DalteNixContentImage(JSONObject contentJSON) throws CraftARSDKException {
		super(contentJSON, "image_url");
	}
}
