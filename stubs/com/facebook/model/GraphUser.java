// Stand-in for the Facebook Android SDK's model.GraphUser: the profile of a Facebook user.
package com.facebook.model;

public interface GraphUser extends GraphObject {

	String getId();

	String getName();
}
