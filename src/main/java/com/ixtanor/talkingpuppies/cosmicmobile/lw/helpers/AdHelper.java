package com.ixtanor.talkingpuppies.cosmicmobile.lw.helpers;

import android.app.Activity;
import android.provider.Settings;

import com.ixtanor.talkingpuppies.R;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.tellato.android.ads.AdsWrapper;
import com.tellato.android.ads.interstitials.SuperSonicInterstitial;

/**
 * Sets the ads up for a screen: one SuperSonicInterstitial for the device's user id and the app
 * key, listening to all three formats of the mediation agent.
 */
public class AdHelper {

    public static void initAds(Activity activity) {
        String userId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        String appKey = activity.getString(R.string.supersonic_app_key);
        SuperSonicInterstitial interstitial = new SuperSonicInterstitial(activity, userId, appKey);
        AdsWrapper.init(activity, interstitial, interstitial);

        Supersonic agent = AdsWrapper.mMediationAgent;
        agent.setInterstitialListener(interstitial);
        agent.setRewardedVideoListener(interstitial);
        agent.setOfferwallListener(interstitial);
        agent.initInterstitial(activity, appKey, userId);
        agent.initRewardedVideo(activity, appKey, userId);
        agent.initOfferwall(activity, appKey, userId);
    }
}
