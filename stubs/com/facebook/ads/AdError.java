// Stand-in for the ad network SDK: no ad service can be reached here, so every load answers no
// fill.
package com.facebook.ads;

/**
 * Why an ad load failed.
 */
public class AdError {
    /** The service had no ad to serve. */
    public static final AdError NO_FILL = new AdError("No Fill");

    /**
     * Unlike the SDK's AdError, this holds no error code.
     */
    private final String mErrorMessage;

    public AdError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
