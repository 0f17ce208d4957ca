/*
 * Drives TalkingPuppiesActivity in Robolectric with its clock, sounds and ads under test control.
 * setUp puts the frame files where the screen reads them and gives each sound a number and a
 * duration, so every sound played lands in sounds. openAtHour sets day or night through the
 * default time zone and builds the screen. run advances time a millisecond at a time and records
 * drawn frames from the view's log. The tests check animations, sounds, buttons and interstitials
 * against Consts.
 */
package com.ixtanor.talkingpuppies.application;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.*;
import android.media.MediaPlayer;
import android.os.*;
import android.view.*;
import com.ixtanor.talkingpuppies.R;
import com.ixtanor.talkingpuppies.conf.Consts;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.tellato.android.ads.AdsWrapper;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** The puppies screen: idle animation, buttons, taps and drags. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final TimeZone zone = TimeZone.getDefault();
    private final List<Integer> sounds = new ArrayList<>(); // N of dzwiek<N>.mp3 played
    private final List<MediaPlayer> players = new ArrayList<>();
    private final List<int[]> drawn = new ArrayList<>(); // {uptime, frame file}
    private int shows; // interstitials asked for
    private ActivityController<TalkingPuppiesActivity> screen;
    private TalkingPuppiesView view;
    private Canvas canvas;

    @Before
    public void setUp() throws Exception {
        var app = RuntimeEnvironment.getApplication();
        for (int i = 1; i <= 196; i++) { // the frames as the splash's task leaves them
            Files.copy(app.getAssets().open(i + ".jpg"), app.getFileStreamPath(i + ".jpg").toPath());
        }
        Map<Long, Integer> byOffset = new HashMap<>();
        Map<DataSource, ShadowMediaPlayer.MediaInfo> infos = new HashMap<>();
        for (int n = 1; n <= 32; n++) {
            try (var fd = app.getAssets().openFd("dzwiek" + n + ".mp3")) {
                byOffset.put(fd.getStartOffset(), n); // 32 kbps mp3s: 4 bytes a ms
                infos.put(DataSource.toDataSource("" + n), new ShadowMediaPlayer.MediaInfo((int) fd.getLength() / 4, 0));
            } catch (Exception none) { // no sound 31
            }
        }
        // Each sound opened from the assets is found by its offset and recorded. It is then handed
        // on as a data source named by its number, which the media info map resolves to a
        // duration.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            sounds.add(byOffset.get(offset));
            return "" + sound();
        });
        ShadowMediaPlayer.setMediaInfoProvider(infos::get);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Set before the screen is built, so AdsWrapper.init keeps this agent and every
        // interstitial shown passes through the counter.
        AdsWrapper.mMediationAgent = new Supersonic() {
            @Override public void showInterstitial() {
                shows++;
                super.showInterstitial();
            }
        };
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        // Cleared so a later test starts without this test's agent and counter.
        AdsWrapper.mMediationAgent = null;
    }

    private void openAtHour(int hour) {
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks the GMT offset that makes the local hour equal hour. At 10 UTC, hour 2 gives (2 -
        // 10 + 36) % 24 - 12 = -8, so GMT-8. The +36 keeps the remainder positive, and the result
        // lies in -12..+11.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (hour - utc + 36) % 24 - 12)));
        ShadowChoreographer.setPaused(true); // no clock jump per redraw
        screen = Robolectric.buildActivity(TalkingPuppiesActivity.class).setup();
        view = screen.get().findViewById(R.id.puppiesDrawableView);
        canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
    }

    // runs the main looper for ms, drawing the view when it asks, as the screen does
    private void run(int ms) {
        for (int t = 0; t < ms; t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            // Only a view that asked to be redrawn and has been laid out is drawn, as a real frame
            // would be.
            if (view.isDirty() && view.getWidth() > 0) {
                view.draw(canvas);
                String f = last(ShadowLog.getLogsForTag("Anim-frame-repeat: ")).msg; // ends with the file
                drawn.add(new int[] {(int) SystemClock.uptimeMillis(), Integer.parseInt(f.replaceAll(".* ", ""))});
            }
        }
    }

    private void touch(int action, double x, double y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(obtain(now, now, action, (float) x * view.getWidth(), (float) y * view.getHeight(), 0));
    }

    private void tap(double x, double y) {
        touch(ACTION_DOWN, x, y);
        touch(ACTION_UP, x, y);
        run(ViewConfiguration.getDoubleTapTimeout() + 16); // confirmed then, within a frame
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    private int sound() {
        return last(sounds);
    }

    private View button(int n) {
        return screen.get().findViewById(view.getResources().getIdentifier("button" + n, "id", "com.ixtanor.talkingpuppies"));
    }

    private void assertOnlyBack(boolean onlyBack) {
        for (int i = 1; i <= 8; i++) {
            // With onlyBack, button 5 is the only visible one and buttons 1-4 and 6-8 are
            // invisible; without it, the reverse.
            assertEquals((i == 5) == onlyBack ? View.VISIBLE : View.INVISIBLE, button(i).getVisibility());
        }
    }

    @Test
    public void dayIdleDrawsCachedFramesAtTheirTimesStopsHiddenRestartsShown() {
        openAtHour(14);
        run(2000);
        drawn.clear();
        run(3600); // two rounds of 12 frames of 150 ms
        int[] frames = Consts.appAnimationFrames[0], times = Consts.appAnimationTimes[0];
        // The first frame seen can be anywhere in the cycle, so the checks follow the table from
        // its position.
        int first = Arrays.stream(frames).boxed().toList().indexOf(drawn.get(0)[1]);
        // 2 * 12 = 24 frames, give or take one for where the window cuts a frame.
        assertEquals(2 * frames.length, drawn.size(), 1);
        for (int i = 0; i + 1 < drawn.size(); i++) {
            int k = (first + i) % frames.length;
            assertEquals(frames[k], drawn.get(i)[1]);
            assertTrue(drawn.get(i + 1)[0] - drawn.get(i)[0] <= times[k]); // less decoding time
        }
        assertTrue(ShadowCanvas.visualize(canvas).contains("Bitmap at (0,0)"));

        button(2).performClick();
        run(50);
        assertTrue(last(players).isPlaying());
        // Paused and stopped: no frame is drawn and the button's sound no longer plays.
        screen.pause().stop();
        drawn.clear();
        run(2000);
        assertTrue(drawn.isEmpty());
        assertFalse(last(players).isPlaying());
        screen.restart().resume();
        run(200);
        assertEquals(frames[0], drawn.get(0)[1]);
    }

    @Test
    public void nightStarts13WithSoundsThenIdle17AfterItsRepeatsAndTakesANightDrag() {
        openAtHour(2);
        // Nothing sounds during the first 99 ms; at 100 ms, animation 13 starts with sound 30.
        run(99);
        assertTrue(sounds.isEmpty());
        run(1);
        assertEquals(13, view.currentAnimation);
        assertEquals(30, sound());
        run(8000); // 32 follows 30 while 13 plays; its repeats end it
        assertEquals(List.of(30, 32), sounds.subList(0, 2));
        // appAnimationRepeats gives animation 13 two repeats, after which night idle 17 takes over
        // and the sound has stopped.
        assertEquals(17, view.currentAnimation);
        assertFalse(last(players).isPlaying());

        // A drag on the body at night starts night held animation 20 at once; lifting returns to
        // night idle 17.
        touch(ACTION_MOVE, 0.85, 0.7);
        assertEquals(20, view.currentAnimation);
        touch(ACTION_UP, 0.85, 0.7);
        assertEquals(17, view.currentAnimation);
    }

    @Test
    public void buttonsPlayAnimationAndSoundThenInterstitialAndIdle() {
        openAtHour(14);
        run(2000);
        // {button, animation, sound}, the plain sound as "en" has none of its own
        int[][] table = {{2, 9, 26}, {3, 11, 28}, {4, 12, 29}, {6, 7, 24}, {7, 10, 27}, {8, 8, 25}};
        // Each button starts its animation and sound and leaves only back visible. 1000 ms later
        // idle 0 is back, with one interstitial counted.
        for (int[] b : table) {
            shows = 0;
            button(b[0]).performClick();
            assertEquals(b[1], view.currentAnimation);
            assertEquals(b[2], sound());
            assertOnlyBack(true);
            run(1000);
            assertEquals(0, view.currentAnimation);
            assertEquals(1, shows);
            assertOnlyBack(false);
        }
        for (MediaPlayer done : players.subList(0, players.size() - 1)) { // each new sound lets go of the one before
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(done).getState());
        }
        button(2).performClick();
        // Back during a button animation ends it: idle returns, the sound stops, and the
        // interstitial count rises to 2.
        button(5).performClick();
        run(1000);
        assertEquals(0, view.currentAnimation);
        assertFalse(last(players).isPlaying());
        assertEquals(2, shows);

        button(3).performClick();
        // Back during a button animation returns to idle instead of leaving; only the second back
        // finishes the activity.
        screen.get().onBackPressed();
        assertEquals(0, view.currentAnimation);
        run(1000);
        assertEquals(3, shows); // the end interstitial
        assertFalse(screen.get().isFinishing());
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void tapsAndDragsOnTheBodyFromIdleOnly() {
        openAtHour(14);
        run(2000);
        tap(0.99, 0.05); // outside every region
        touch(ACTION_MOVE, 0.99, 0.05);
        assertEquals(0, view.currentAnimation);
        assertTrue(sounds.isEmpty());

        // The tap at 0.15, 0.3 starts talking animation 2. assertEquals with a delta of 1 accepts
        // sound 18, 19 or 20.
        tap(0.15, 0.3);
        assertEquals(2, view.currentAnimation);
        assertEquals(19, sound(), 1);
        tap(0.27, 0.7); // not from idle: nothing changes
        assertEquals(2, view.currentAnimation);
        assertEquals(1, sounds.size());
        run(1000); // the sound ends
        assertEquals(0, view.currentAnimation);
        tap(0.27, 0.7);
        assertEquals(3, view.currentAnimation);
        assertEquals(22, sound(), 1);
        run(1000);

        // A drag over the body from idle starts held animation 5 with sound 17; lifting returns to
        // idle.
        touch(ACTION_MOVE, 0.6, 0.3);
        assertEquals(5, view.currentAnimation);
        assertEquals(17, sound());
        touch(ACTION_UP, 0.6, 0.3);
        assertEquals(0, view.currentAnimation);
    }

    @Test
    public void viewBuiltInCodeStartsAndTakesTaps() {
        openAtHour(14);
        // Replaces the layout's view with one built from a context alone, to check it starts and
        // takes taps the same way.
        screen.get().setContentView(view = new TalkingPuppiesView(screen.get()));
        run(2000);
        tap(0.15, 0.3);
        assertEquals(2, view.currentAnimation);
    }
}
