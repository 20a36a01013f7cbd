// Stand-in for Fabric (io.fabric.sdk.android.Fabric): starts the SDK kits (here Twitter) the app hands it.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {

	private static Fabric singleton;

	private final List<Object> kits = new ArrayList<Object>();

	/**
	 * Starts the given kits. Fabric starts once: later calls return the running Fabric unchanged.
	 */
	public static synchronized Fabric with(Context context, Object... kits) {
		if (singleton == null) {
			singleton = new Fabric();
			for (Object kit : kits) {
				singleton.kits.add(kit);
			}
		}
		return singleton;
	}

	/**
	 * The started kit of the given type, or null when Fabric.with has not started one.
	 */
	public static synchronized <T> T getKit(Class<T> kitClass) {
		if (singleton == null) {
			return null;
		}
		for (Object kit : singleton.kits) {
			if (kitClass.isInstance(kit)) {
				return kitClass.cast(kit);
			}
		}
		return null;
	}
}
