// Stand-in for the Facebook Android SDK's FacebookAuthorizationException: a sign-in that was refused or failed.
package com.facebook;

public class FacebookAuthorizationException extends RuntimeException {

	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
