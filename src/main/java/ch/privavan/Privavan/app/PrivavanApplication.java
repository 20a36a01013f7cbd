/*
 * Sets up process-wide state when the app starts. onCreate stores the Application instance in a
 * static field, starts Fabric with the Twitter kit built from the key and secret below, and then
 * initializes Manager with the application context. getmContext hands that stored instance to code
 * that has no Context of its own, and the public constants give every screen the same package name
 * and SDK keys.
 */
package ch.privavan.Privavan.app;

import android.app.Application;
import android.content.Context;

import ch.privavan.Privavan.app.manager.Manager;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

public class PrivavanApplication extends Application {
	
	/**
	 * This class just contains variables that are needed throughout the application run in all activities.
	 * It is created for practical purposes.
	 *
	 */
	
	private static Context mContext;
	
	private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
	private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";

	public static final String PACKAGE_NAME = "ch.privavan.Privavan.app";

	public static final String METAIO_API_KEY = "YOUR_METAIO_API_KEY";
	public static final String CATCHOOM_TOKEN = "YOUR_CATCHOOM_TOKEN";
	
	@Override
	public void onCreate() {

		super.onCreate();
		// Assigned before the Twitter and Manager setup, so getmContext returns this instance from
		// then on.
		mContext = this;
		TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);

		Fabric.with(this, new Twitter(authConfig));
		Manager.init(getApplicationContext());
		
	}

	/**
	 * Returns null until onCreate has run. After that it returns the Application instance.
	 */
	public static Context getmContext() {
		
		return mContext;
		
	}

}
