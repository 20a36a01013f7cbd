// Stand-in for the DalteNix (CraftAR) AR SDK: a 3D model content, from a local model file or from a
// content JSON with "model_url".
package com.daltenix;

import org.json.JSONObject;

public class DalteNixContent3dmodel extends DalteNixContentBase {

	public DalteNixContent3dmodel(String modelPath) {
		super(modelPath);
	}

	public DalteNixContent3dmodel(JSONObject contentJSON) throws CraftARSDKException {
		super(contentJSON, "model_url");
	}
}
