// Stand-in for the ad network SDK: no ad service can be reached here, so every load answers no
// fill.
package com.facebook.ads;

/**
 * Hears what becomes of an interstitial ad. Calls arrive on the main thread.
 */
public interface InterstitialAdListener {

    /**
     * The SDK inherits the other four from AdListener.
     */
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);

    /** The load failed; adError says why. */
    void onError(Ad ad, AdError adError);

    /** The ad is loaded and can be shown. */
    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
