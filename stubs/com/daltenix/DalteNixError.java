// Stand-in for the DalteNix (CraftAR) AR SDK: an error reported by recognition or tracking.
package com.daltenix;

public class DalteNixError {

	private final String errorMessage;

	public DalteNixError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
