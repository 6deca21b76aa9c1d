// Stand-in for Google Mobile Ads' listener: InterstitialAd calls it when an ad loads and closes.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
