// Stand-in for Google Mobile Ads' request. There is no ad server here, so the request carries
// nothing; the builder takes the calls the app makes.
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public final class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static final class Builder {

		/**
		 * Ignores the device id, unlike the real builder, which marks it as a test device.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public Builder addNetworkExtras(AdMobExtras networkExtras) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
