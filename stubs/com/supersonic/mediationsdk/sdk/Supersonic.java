/*
 * Stand-in for the ad mediation SDK's agent (no registry serves it; an ad service). No network and
 * no ad screen: each call answers its listener's callbacks on the main thread, as the SDK would
 * after its work. An init answers init-success, a load answers ready, a show of a loaded
 * interstitial answers open, show-success and close, and one with none loaded answers show-failed.
 */
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.supersonic.mediationsdk.logger.SupersonicError;

public class Supersonic {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialListener interstitialListener;
    private RewardedVideoListener rewardedVideoListener;
    private OfferwallListener offerwallListener;
    private boolean interstitialLoaded;

    public void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public void setOfferwallListener(OfferwallListener listener) {
        offerwallListener = listener;
    }

    public void initInterstitial(Activity activity, String appKey, String userId) {
        handler.post(() -> interstitialListener.onInterstitialInitSuccess());
    }

    public void initRewardedVideo(Activity activity, String appKey, String userId) {
        handler.post(() -> rewardedVideoListener.onRewardedVideoInitSuccess());
    }

    public void initOfferwall(Activity activity, String appKey, String userId) {
        handler.post(() -> offerwallListener.onOfferwallInitSuccess());
    }

    public void loadInterstitial() {
        handler.post(() -> {
            interstitialLoaded = true;
            interstitialListener.onInterstitialReady();
        });
    }

    public void showInterstitial() {
        handler.post(() -> {
            if (!interstitialLoaded) {
                interstitialListener.onInterstitialShowFailed(new SupersonicError(509, "No ads to show"));
                return;
            }
            interstitialLoaded = false;
            interstitialListener.onInterstitialOpen();
            interstitialListener.onInterstitialShowSuccess();
            interstitialListener.onInterstitialClose();
        });
    }

    public void showRewardedVideo() {
        handler.post(() -> {
            rewardedVideoListener.onRewardedVideoAdOpened();
            rewardedVideoListener.onRewardedVideoAdClosed();
        });
    }

    public void showOfferwall() {
        handler.post(() -> {
            offerwallListener.onOfferwallOpened();
            offerwallListener.onOfferwallClosed();
        });
    }

    /** The SDK ties its ad screens to the resumed activity; this stand-in shows none. */
    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }
}
