// Stand-in for the Facebook Android SDK's model.GraphObject: a Graph API answer read by property name.
package com.facebook.model;

public interface GraphObject {

	Object getProperty(String propertyName);
}
