// Stand-in for the DalteNix (CraftAR) AR SDK: common part of the concrete contents (source, wrap mode,
// scale, alpha), built either from a source uri or from a content JSON of a collection item.
package com.daltenix;

import org.json.JSONObject;

public class DalteNixContentBase extends DalteNixContent {

	protected String source;
	protected JSONObject json;
	protected int wrapMode;
	protected float[] scale = new float[]{1f, 1f, 1f};
	protected float alpha = 1f;

	protected DalteNixContentBase(String source) {
		this.source = source;
	}

	/** Reads the source from the given key; a content without it cannot be shown. */
	protected DalteNixContentBase(JSONObject json, String sourceKey) throws CraftARSDKException {
		if (json == null || json.optString(sourceKey, "").isEmpty()) {
			throw new CraftARSDKException("content JSON lacks " + sourceKey);
		}
		this.json = json;
		this.source = json.optString(sourceKey);
	}

	/** Builds a content from its JSON by its "type"; null for an unknown type. */
	static DalteNixContentBase fromJson(JSONObject json) throws CraftARSDKException {
		String type = json.optString("type");
		if ("image".equals(type)) {
			return new DalteNixContentImage(json);
		} else if ("image_button".equals(type)) {
			return new DalteNixContentImageButton(json);
		} else if ("video".equals(type)) {
			return new DalteNixContentVideo(json);
		} else if ("3dmodel".equals(type)) {
			return new DalteNixContent3dmodel(json);
		}
		return null;
	}

	public String getSource() {
		return source;
	}

	public void setWrapMode(int wrapMode) {
		this.wrapMode = wrapMode;
	}

	public void setScale(float[] scale) {
		this.scale = scale;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}
}
