package com.tellato.android.ads;

/** Runs when the end interstitial closes, or at once when none could be shown. */
public interface EndAdListener {
    void onClick();
}
