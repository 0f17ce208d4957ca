package com.tellato.android.ads.interstitials;

import android.app.Activity;

import com.tellato.android.ads.EndAdListener;

/** The interstitial shown when a screen ends; the listener runs when it closes. */
public interface ShowInterstitalEnd {
    boolean showEnd(Activity activity, EndAdListener endAdListener);
}
