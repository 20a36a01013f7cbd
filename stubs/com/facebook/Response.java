// Stand-in for the Facebook Android SDK's Response: the answer to a Graph API Request.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

	private final GraphObject graphObject;

	Response(GraphObject graphObject) {
		this.graphObject = graphObject;
	}

	/**
	 * The answer's data, or null when the request failed.
	 */
	public GraphObject getGraphObject() {
		return graphObject;
	}
}
