/*
 * Drives the app's ad handling and SuperSonicInterstitial under Robolectric, with a recording
 * Supersonic agent put into the static AdsWrapper field before each test. Activity tests build
 * real screens and advance the paused main looper so the agent's posted init, ready, show and
 * close callbacks run. The other tests call SuperSonicInterstitial's listener callbacks directly
 * with a null activity and count how often the action and end listeners fire. The recorded call
 * list shows which format each show picks and when a new load follows a close.
 */
package com.tellato.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ixtanor.talkingpuppies.R;
import com.ixtanor.talkingpuppies.application.TalkingPuppiesActivity;
import com.ixtanor.talkingpuppies.wallpaper.TalkingPuppiesPreferenceActivity;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.tellato.android.ads.interstitials.SuperSonicInterstitial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /** The stand-in agent, recording the loads and shows asked of it; a mute one never answers init. */
    static class Agent extends Supersonic {
        /**
         * Holds the names of load and show requests in the order made; init calls are not
         * recorded.
         */
        final List<String> calls = new ArrayList<>();
        boolean mute;

        /**
         * Skipping super means no init answer is ever posted, so the app's listeners never hear
         * that a format initialised.
         */
        @Override public void initInterstitial(Activity a, String k, String u) { if (!mute) super.initInterstitial(a, k, u); }
        @Override public void initRewardedVideo(Activity a, String k, String u) { if (!mute) super.initRewardedVideo(a, k, u); }
        @Override public void initOfferwall(Activity a, String k, String u) { if (!mute) super.initOfferwall(a, k, u); }
        /**
         * The name is added before super posts its reply, so the list shows the request even
         * before the main looper runs that reply.
         */
        @Override public void loadInterstitial() { calls.add("load"); super.loadInterstitial(); }
        @Override public void showInterstitial() { calls.add("interstitial"); super.showInterstitial(); }
        @Override public void showOfferwall() { calls.add("offerwall"); super.showOfferwall(); }
        @Override public void showRewardedVideo() { calls.add("video"); super.showRewardedVideo(); }
    }

    private Agent agent;
    /**
     * runs[0] counts action listener calls and runs[1] counts end listener calls, across all ads
     * in one test.
     */
    private final int[] runs = new int[2];
    private final ActionAdListener action = () -> runs[0]++;
    private final EndAdListener end = () -> runs[1]++;

    @Before
    public void freshAgent() {
        agent = new Agent();
        // The field is static, so it must be replaced before any activity or ad in the test uses
        // it; a new agent also starts with an empty call list.
        AdsWrapper.mMediationAgent = agent;
    }

    private static void idle(long ms) {
        // With Robolectric's paused main looper, posted and delayed tasks run only when the clock
        // is advanced, so this is what lets the agent's replies and the app's timed work happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void settingsBackShowsEndInterstitialAndFinishesWhenItCloses() {
        TalkingPuppiesPreferenceActivity settings = Robolectric.buildActivity(TalkingPuppiesPreferenceActivity.class).setup().get();
        settings.onBackPressed();
        // Back asks for the end interstitial instead of finishing at once.
        assertEquals(List.of("load", "interstitial"), agent.calls);
        assertFalse(settings.isFinishing());
        // The posted show reply ends with the close callback, and that close is what finishes the
        // activity.
        idle(100);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void settingsBackWithNoAdAvailableFinishesAtOnce() {
        // Set before the activity is built so that its init calls go unanswered.
        agent.mute = true;
        TalkingPuppiesPreferenceActivity settings = Robolectric.buildActivity(TalkingPuppiesPreferenceActivity.class).setup().get();
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // Without an init answer the app neither loads nor shows, and back does not wait for an
        // ad.
        assertTrue(agent.calls.isEmpty());
    }

    @Test
    public void puppiesAskForInterstitialAfterSoundAndButton5ThenLoadAnew() {
        // Every media file reports a length of 500 ms and no preparation delay, so a sound ends
        // within any idle longer than that.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        TalkingPuppiesActivity puppies = Robolectric.buildActivity(TalkingPuppiesActivity.class).setup().get();
        idle(2500);
        assertEquals(List.of("load"), agent.calls);
        puppies.findViewById(R.id.button2).performClick();
        idle(1000); // sound 26 ends: an interstitial is shown, and on its close a new one loads
        assertEquals(List.of("load", "interstitial", "load"), agent.calls);
        puppies.findViewById(R.id.button3).performClick();
        // Together the two clicks add one interstitial request at once, with no idling needed.
        puppies.findViewById(R.id.button5).performClick();
        assertEquals(List.of("load", "interstitial", "load", "interstitial"), agent.calls);
        idle(1000);
        // Idling runs that show's close, which again asks for a new load.
        assertEquals(List.of("load", "interstitial", "load", "interstitial", "load"), agent.calls);
    }

    @Test
    public void availableWhenAnyFormatIs() {
        // A fresh ad has nothing available until one of its callbacks is fed in.
        assertFalse(new SuperSonicInterstitial(null, "user", "key").isAvailable());
        SuperSonicInterstitial ad = new SuperSonicInterstitial(null, "user", "key");
        // Any one of interstitial ready, offerwall init or video init is enough on its own.
        ad.onInterstitialReady();
        assertTrue(ad.isAvailable());
        ad = new SuperSonicInterstitial(null, "user", "key");
        ad.onOfferwallInitSuccess();
        assertTrue(ad.isAvailable());
        ad = new SuperSonicInterstitial(null, "user", "key");
        ad.onRewardedVideoInitSuccess();
        assertTrue(ad.isAvailable());
    }

    @Test
    public void showsClearOnlyInterstitialAndShowWithActionFollowsPriority() {
        SuperSonicInterstitial ad = new SuperSonicInterstitial(null, "user", "key");
        // With nothing available, showWithAction returns false and runs the action itself, so
        // runs[0] becomes 1; show only returns false.
        assertFalse(ad.showWithAction(null, action)); // nothing available: the action runs at once
        assertFalse(ad.show(null));
        assertEquals(1, runs[0]);
        ad.onInterstitialReady();
        ad.onOfferwallInitSuccess();
        ad.onRewardedVideoInitSuccess();
        // The interstitial is tried first, and the show uses up its ready flag.
        assertTrue(ad.showWithAction(null, action));
        assertFalse(ad.show(null)); // only the offerwall and the video are ready
        // showEnd also needs the interstitial, and its false result does not run the end listener,
        // as runs[1] stays 0 below.
        assertFalse(ad.showEnd(null, end));
        ad.onInterstitialReady();
        assertTrue(ad.showEnd(null, end));
        assertTrue(ad.showWithAction(null, action)); // interstitial flag cleared, offerwall next
        SuperSonicInterstitial video = new SuperSonicInterstitial(null, "user", "key");
        video.onRewardedVideoInitSuccess();
        assertTrue(video.showWithAction(null, action));
        // The calls give the order interstitial, then offerwall, then video.
        assertEquals(List.of("interstitial", "interstitial", "offerwall", "video"), agent.calls);
        // Nothing idles the looper, so no close reaches these ads and the actions of the
        // successful shows stay pending.
        assertEquals(1, runs[0]);
        assertEquals(0, runs[1]);
    }

    @Test
    public void closeOfAnyFormatRunsPendingActionAndEndListenerOnce() {
        SuperSonicInterstitial ad = new SuperSonicInterstitial(null, "user", "key");
        ad.onInterstitialReady();
        ad.onRewardedVideoInitSuccess();
        ad.showEnd(null, end);
        ad.showWithAction(null, action);
        // showEnd took the interstitial and showWithAction took the video, yet an offerwall close
        // and an interstitial close run each waiting listener only once.
        ad.onOfferwallClosed();
        ad.onInterstitialClose();
        assertEquals(1, runs[0]);
        assertEquals(1, runs[1]);
        // From here each showWithAction raises runs[0] by exactly one, however many closes of any
        // format follow, and the end listener does not run again.
        ad.showWithAction(null, action);
        ad.onRewardedVideoAdClosed();
        ad.onRewardedVideoAdClosed();
        ad.showWithAction(null, action);
        ad.onInterstitialClose();
        ad.onOfferwallClosed();
        assertEquals(3, runs[0]);
        assertEquals(1, runs[1]);
    }

    @Test
    public void failedShowOrGoneVideoStillLetsTheCallerGoOn() {
        SuperSonicInterstitial ad = new SuperSonicInterstitial(null, "user", "key");
        ad.onInterstitialReady();
        ad.showEnd(null, end);
        // A failed interstitial show still runs the waiting end listener.
        ad.onInterstitialShowFailed(new SupersonicError(509, "No ads to show"));
        assertEquals(1, runs[1]);
        ad.onRewardedVideoInitSuccess();
        // showEnd used up the interstitial flag, so this goes to the video, and that show's
        // failure runs the action.
        ad.showWithAction(null, action);
        ad.onRewardedVideoShowFail(new SupersonicError(509, "No ads to show"));
        assertEquals(1, runs[0]);
        ad.onVideoAvailabilityChanged(false); // watched: no video until the next one is ready
        // Nothing is left available, so the action runs at once and runs[0] reaches 2, with no new
        // show recorded.
        assertFalse(ad.showWithAction(null, action));
        assertEquals(2, runs[0]);
        assertEquals(List.of("interstitial", "video"), agent.calls);
    }
}
