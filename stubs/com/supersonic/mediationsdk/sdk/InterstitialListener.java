/* Stand-in for the ad mediation SDK (no registry serves it; an ad service): interstitial callbacks. */
package com.supersonic.mediationsdk.sdk;

import com.supersonic.mediationsdk.logger.SupersonicError;

public interface InterstitialListener {
    void onInterstitialInitSuccess();
    void onInterstitialInitFailed(SupersonicError supersonicError);
    void onInterstitialReady();
    void onInterstitialLoadFailed(SupersonicError supersonicError);
    void onInterstitialOpen();
    void onInterstitialClose();
    void onInterstitialShowSuccess();
    void onInterstitialShowFailed(SupersonicError supersonicError);
    void onInterstitialClick();
}
