// Stand-in for the DalteNix (CraftAR) AR SDK: an image content that acts as a button (JSON type
// "image_button", may carry a "hyperlink_url").
package com.daltenix;

import org.json.JSONObject;

public class DalteNixContentImageButton extends DalteNixContentImage {

	public DalteNixContentImageButton(JSONObject contentJSON) throws CraftARSDKException {
		super(contentJSON);
	}
}
