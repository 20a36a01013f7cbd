// Stand-in for Twitter Kit's core.TwitterException: a failed Twitter call, such as a refused sign-in.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

	public TwitterException(String message) {
		super(message);
	}
}
