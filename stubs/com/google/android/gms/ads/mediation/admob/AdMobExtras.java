// Stand-in for Google Mobile Ads' AdMob extras, which would pass the ad colours to the server.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {

	/**
	 * Drops the bundle, unlike the real class, which keeps it.
	 */
	public AdMobExtras(Bundle extras) {
	}
}
