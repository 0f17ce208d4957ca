/*
 * Tracks which of three ad formats is ready through the mediation SDK's listener callbacks, and
 * shows them through AdsWrapper.mMediationAgent. show and showEnd show only a ready interstitial.
 * showWithAction tries the interstitial, then the offerwall, then the rewarded video, and starts
 * the action at once when none is ready. The interstitial is loaded when its init succeeds and
 * again after each close. onInterstitialReady sets the flag that each show clears.
 */
package com.tellato.android.ads.interstitials;

import android.app.Activity;

import com.tellato.android.ads.ActionAdListener;
import com.tellato.android.ads.AdsWrapper;
import com.tellato.android.ads.CCLog;
import com.tellato.android.ads.EndAdListener;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.InterstitialListener;
import com.supersonic.mediationsdk.sdk.OfferwallListener;
import com.supersonic.mediationsdk.sdk.RewardedVideoListener;

/**
 * Bridges the interstitial, rewarded-video and offerwall callbacks into one availability state,
 * and holds at most one pending action and one end listener, which the close or failed show of any
 * of the three formats runs.
 */
public class SuperSonicInterstitial implements ShowInterstital, ShowInterstitalEnd, InterstitialListener, RewardedVideoListener, OfferwallListener {
    /**
     * Interstitial readiness. Set by onInterstitialReady and cleared by every successful show
     * call, so each loaded interstitial is shown at most once.
     */
    boolean available = false;
    /**
     * Video readiness follows the init and availability callbacks. Offerwall readiness is set only
     * by offerwall init, and no method here clears it.
     */
    boolean availableVideo = false;
    boolean availableOfferwall = false;
    String userId;
    String supersonicAppKey;

    ActionAdListener actionAdListener = null;
    EndAdListener endAdListener = null;
    Activity activity = null;

    public SuperSonicInterstitial(Activity activity, String userId, String supersonicAppKey) {
        this.userId = userId;
        this.supersonicAppKey = supersonicAppKey;
        this.activity = activity;
        CCLog.i("SuperSonicInterstitial init interstitial");
    }

    @Override
    public boolean isAvailable() {
        // True when any one format is ready, so showWithAction can go ahead while the interstitial
        // flag itself is still false. show and showEnd show only the interstitial.
        return available || availableOfferwall || availableVideo;
    }

    @Override
    public boolean show(Activity activity) {
        boolean shown = false;
        if(available) {
            // The pending action is cleared, so closing this interstitial runs only an end
            // listener, if one is stored.
            actionAdListener = null;
            AdsWrapper.mMediationAgent.showInterstitial();

            available = false;
            shown = true;
        }
        return shown;
    }

    @Override
    public boolean showEnd(Activity activity, EndAdListener endAdListener) {
        boolean shown = false;
        if(available) {
            // Kept until a close or failed-show callback. A second showEnd before that replaces
            // it.
            this.endAdListener = endAdListener;
            AdsWrapper.mMediationAgent.showInterstitial();

            available = false;
            shown = true;
        }
        return shown;
    }

    @Override
    public boolean showWithAction(Activity activity, ActionAdListener actionAdListener) {
        boolean shown = false;
        // The order of preference is interstitial, offerwall, video. With only the video ready,
        // the video is shown and its close runs the action. With nothing ready, the action starts
        // at once and false is returned.
        if(isAvailable()) {
            this.actionAdListener = actionAdListener;
            if(available) {
                AdsWrapper.mMediationAgent.showInterstitial();
            } else if(availableOfferwall) {
                AdsWrapper.mMediationAgent.showOfferwall();
            } else if(availableVideo) {
                AdsWrapper.mMediationAgent.showRewardedVideo();
            }

            // Only the interstitial flag is cleared here. The video and offerwall flags change
            // only through their own callbacks.
            available = false;
            shown = true;
        } else {
            actionAdListener.startAction();
        }
        return shown;
    }

    /**
     * Each stored listener runs once and is then cleared, so a second close or failure callback
     * does nothing. The action runs before the end listener.
     */
    private void fireTheAction() {
        if (actionAdListener != null) {
            actionAdListener.startAction();
            actionAdListener = null;
        }
        if (endAdListener != null) {
            endAdListener.onClick();
            endAdListener = null;
        }
    }


    /*INTERSTITIAL*/
    @Override
    public void onInterstitialInitSuccess() {
        // First load after init. onInterstitialClose requests the next one, so available becomes
        // true again after each show once the agent reports ready.
        AdsWrapper.mMediationAgent.loadInterstitial();
    }

    @Override
    public void onInterstitialInitFailed(SupersonicError supersonicError) {

    }

    @Override
    public void onInterstitialReady() {
        available = true;
    }

    @Override
    public void onInterstitialLoadFailed(SupersonicError supersonicError) {

    }

    @Override
    public void onInterstitialOpen() {

    }

    @Override
    public void onInterstitialClose() {
        // The stored listeners run before the next interstitial is requested.
        fireTheAction();
        AdsWrapper.mMediationAgent.loadInterstitial();
    }

    @Override
    public void onInterstitialShowSuccess() {

    }

    @Override
    public void onInterstitialShowFailed(SupersonicError supersonicError) {
        fireTheAction();
    }

    @Override
    public void onInterstitialClick() {

    }

    /*REWARDED VIDEO*/
    @Override
    public void onRewardedVideoInitSuccess() {
        // The video is marked available on init, and onVideoAvailabilityChanged keeps the flag.
        availableVideo = true;
    }

    @Override
    public void onRewardedVideoInitFail(SupersonicError supersonicError) {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        fireTheAction();

    }

    @Override
    public void onVideoAvailabilityChanged(boolean videoAvailable) {
        // Follows the agent's report, so a video marked available at init can become unavailable
        // later.
        availableVideo = videoAvailable;
    }

    @Override
    public void onVideoStart() {

    }

    @Override
    public void onVideoEnd() {

    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {

    }

    @Override
    public void onRewardedVideoShowFail(SupersonicError supersonicError) {
        fireTheAction();
    }

    /*OFFERWALL*/
    @Override
    public void onOfferwallInitSuccess() {
        availableOfferwall = true;
    }

    @Override
    public void onOfferwallInitFail(SupersonicError supersonicError) {

    }

    @Override
    public void onOfferwallOpened() {

    }

    @Override
    public void onOfferwallShowFail(SupersonicError supersonicError) {
        fireTheAction();
    }

    @Override
    public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
        // Returns false for every credit report.
        return false;
    }

    @Override
    public void onGetOfferwallCreditsFail(SupersonicError supersonicError) {

    }

    @Override
    public void onOfferwallClosed() {
        fireTheAction();
    }
}
