// Stand-in for the DalteNix (CraftAR) AR SDK: an item that can be tracked, with the AR contents from
// its JSON ("content" -> "contents_v2") plus those the app adds.
package com.daltenix;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class DalteNixItemAR extends DalteNixItem {

	private final ArrayList<DalteNixContent> contents = new ArrayList<DalteNixContent>();

	DalteNixItemAR(JSONObject json, BufferedImage reference) {
		super(json, reference);
		JSONObject content = json.optJSONObject("content");
		JSONArray list = content == null ? null : content.optJSONArray("contents_v2");
		for (int i = 0; list != null && i < list.length(); i++) {
			try {
				DalteNixContentBase c = DalteNixContentBase.fromJson(list.getJSONObject(i));
				if (c != null) {
					contents.add(c);
				}
			} catch (Exception e) {
				Log.w("DalteNixItemAR", "skipping content of " + getItemName() + ": " + e.getMessage());
			}
		}
	}

	public ArrayList<DalteNixContent> getContents() {
		return contents;
	}

	/** A null content (a model that could not be built) is not added. */
	public void addContent(DalteNixContent content) {
		if (content != null) {
			contents.add(content);
		}
	}
}
