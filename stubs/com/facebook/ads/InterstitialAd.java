// Stand-in for the ad network SDK: no ad service can be reached here, so every load answers no
// fill.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;

/**
 * A full-screen ad for one placement. Without an ad service every load fails with
 * {@link AdError#NO_FILL}, reported later on the main thread, so no ad is ever loaded or shown.
 */
public class InterstitialAd implements Ad {
    private final Handler mHandler;
    private InterstitialAdListener mListener;

    /** Answers a load: nothing could be fetched. */
    private final Runnable mNoFill = new Runnable() {
        @Override
        public void run() {
            if (mListener != null)
                mListener.onError(InterstitialAd.this, AdError.NO_FILL);
        }
    };

    /** placementId names the ad slot; with no service to ask it selects nothing. */
    public InterstitialAd(Context context, String placementId) {
        mHandler = new Handler(context.getMainLooper());
    }

    public void setAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    @Override
    public void loadAd() {
        // Only onError is ever called here; the SDK's load can instead end in onAdLoaded.
        mHandler.post(mNoFill);
    }

    /** Shows the loaded ad; with none loaded it shows nothing and returns false. */
    public boolean show() {
        return false;
    }

    @Override
    public void destroy() {
        mHandler.removeCallbacks(mNoFill);
        mListener = null;
    }
}
