package com.tellato.android.ads;

import android.app.Activity;

import com.supersonic.mediationsdk.sdk.Supersonic;
import com.tellato.android.ads.interstitials.ShowInterstital;
import com.tellato.android.ads.interstitials.ShowInterstitalEnd;

/**
 * Entry point of the screens to the ads: the mediation agent, the interstitials registered for the
 * current activity, and the activity lifecycle handed on to the agent.
 */
public class AdsWrapper {

    public static Supersonic mMediationAgent;

    private static Activity activity;
    private static ShowInterstital showInterstital;
    private static ShowInterstitalEnd showInterstitalEnd;

    /** Registers the interstitials of the activity that is set up, creating the agent once. */
    public static void init(Activity activity, ShowInterstital showInterstital, ShowInterstitalEnd showInterstitalEnd) {
        if (mMediationAgent == null) {
            mMediationAgent = new Supersonic();
        }
        AdsWrapper.activity = activity;
        AdsWrapper.showInterstital = showInterstital;
        AdsWrapper.showInterstitalEnd = showInterstitalEnd;
        CCLog.i("AdsWrapper init " + activity.getClass().getSimpleName());
    }

    /** Puts an interstitial on the screen when one is available. */
    public static void loadInterstitial(Activity activity) {
        if (showInterstital != null) {
            showInterstital.show(activity);
        }
    }

    /** Shows the end interstitial; the listener runs when it closes, or at once when none is shown. */
    public static void loadInterstitialEnd(Activity activity, EndAdListener listener) {
        if (showInterstitalEnd == null || !showInterstitalEnd.showEnd(activity, listener)) {
            listener.onClick();
        }
    }

    public static void onStart(Activity activity) {
        CCLog.i("onStart " + activity.getClass().getSimpleName());
    }

    public static void onResume(Activity activity) {
        if (mMediationAgent != null) {
            mMediationAgent.onResume(activity);
        }
    }

    public static void onPause(Activity activity) {
        if (mMediationAgent != null) {
            mMediationAgent.onPause(activity);
        }
    }

    public static void onStop(Activity activity) {
        CCLog.i("onStop " + activity.getClass().getSimpleName());
    }

    /** Lets go of a destroyed activity and of the interstitials registered with it. */
    public static void onDestroy(Activity activity) {
        if (AdsWrapper.activity == activity) {
            AdsWrapper.activity = null;
            showInterstital = null;
            showInterstitalEnd = null;
        }
    }
}
