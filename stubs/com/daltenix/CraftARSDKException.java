// Stand-in for the DalteNix (CraftAR) AR SDK: the exception its content constructors throw.
package com.daltenix;

public class CraftARSDKException extends Exception {

	public CraftARSDKException(String message) {
		super(message);
	}
}
