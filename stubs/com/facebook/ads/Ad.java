// Stand-in for the ad network SDK: no ad service can be reached here, so every load answers no
// fill.
package com.facebook.ads;

/**
 * An ad that listeners are told about.
 */
public interface Ad {

    /** Asks the ad service for an ad; the answer reaches the ad's listener. */
    void loadAd();

    /** Releases the ad; its listener hears nothing more. */
    void destroy();
}
