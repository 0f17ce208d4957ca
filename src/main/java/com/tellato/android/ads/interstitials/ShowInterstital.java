package com.tellato.android.ads.interstitials;

import android.app.Activity;

import com.tellato.android.ads.ActionAdListener;

/** An interstitial source: show returns true when an ad was put on the screen. */
public interface ShowInterstital {
    boolean isAvailable();
    boolean show(Activity activity);
    boolean showWithAction(Activity activity, ActionAdListener actionAdListener);
}
