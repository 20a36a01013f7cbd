// Stand-in for the DalteNix (CraftAR) AR SDK: one match of a visual search.
package com.daltenix;

public class DalteNixResult {

	private final DalteNixItem item;

	DalteNixResult(DalteNixItem item) {
		this.item = item;
	}

	public DalteNixItem getItem() {
		return item;
	}
}
