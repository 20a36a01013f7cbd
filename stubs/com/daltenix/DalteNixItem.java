// Stand-in for the DalteNix (CraftAR) AR SDK: an item of a recognition collection (its name, id and
// JSON entry, and the reference image it is recognised by).
package com.daltenix;

import org.json.JSONObject;

import java.awt.image.BufferedImage;

public class DalteNixItem {

	protected final JSONObject json;
	final BufferedImage reference;

	DalteNixItem(JSONObject json, BufferedImage reference) {
		this.json = json;
		this.reference = reference;
	}

	public String getItemName() {
		return json.optString("name");
	}

	public String getItemId() {
		return json.optString("uuid", getItemName());
	}

	public JSONObject getJson() {
		return json;
	}

	public boolean isAR() {
		return this instanceof DalteNixItemAR;
	}
}
