// Stand-in for Fabric (not served): with() keeps the kits it is given; nothing is reported.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

	static Kit[] kits = new Kit[0];

	public static void with(Context context, Kit... kits) {
		// No kit is started, unlike the real Fabric.
		Fabric.kits = kits;
	}
}
