/*
 * Drives the puppy screen end to end under Robolectric with a fake microphone, and tests the WAV
 * recorder on its own. The microphone is a ShadowAudioRecord source that blocks in real time and
 * returns samples at the current level. The test lowers that level to end a recording. The view
 * times recordings with the wall clock while the main looper runs on a paused fake clock. The
 * helpers therefore advance the looper in small steps and sleep to keep both clocks together,
 * drawing the view whenever it is invalidated. Each screen test starts with a tap on the head,
 * after which the animation moves from 0 to 1 while recording and to 2 on playback.
 */
package com.ixtanor.talkingpuppies.application;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.ixtanor.talkingpuppies.R;
import com.ixtanor.talkingpuppies.util.ExtAudioRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pielot.openal.SoundEnv;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class TalkBackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default zone before setUp changes it, restored in tearDown.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Sample value the fake microphone returns; volatile because the recorder's thread reads it
     * while the test thread changes it.
     */
    private volatile short level = 8000;
    private TalkingPuppiesView view;
    /**
     * Set by tapHead1; its activity holds the view whose currentAnimation the tests watch.
     */
    private ActivityController<TalkingPuppiesActivity> screen;

    @Before
    public void setUp() throws Exception {
        // by day, whatever the real hour
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        ShadowChoreographer.setPaused(true); // frames wait for the clock instead of moving it
        // Clears the SoundEnv singleton so it is created again for this test's application.
        ReflectionHelpers.setStaticField(SoundEnv.class, "instance", null);
        // Every media file reports a 400 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(400, 0));
        // Copies the 196 asset frames unchanged into the files directory.
        for (int n = 1; n <= 196; n++) {
            try (InputStream in = app.getAssets().open(n + ".jpg")) {
                Files.copy(in, new File(app.getFilesDir(), n + ".jpg").toPath());
            }
        }
        // a microphone that blocks like hardware: a read takes as long as its samples last
        source(n -> {
            // n samples at 44100 per second last n*1000/44100 ms in integer division; for example,
            // 4410 samples sleep 100 ms.
            nap(n * 1000L / 44100);
            short[] c = new short[n];
            // Every sample equals the current level, so changing level switches the input between
            // loud and quiet.
            Arrays.fill(c, level);
            return c;
        });
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void headTapRecordsUntilQuietThenPlaysItBackHigherAndTalks() throws Exception {
        tapHead1();
        // Recording has begun within 300 ms of the tap being confirmed.
        idle(300);
        assertEquals(1, view.currentAnimation);
        // loud polls (from 1 s on) keep it recording; the first quiet poll ends it
        listen(1100);
        assertEquals(1, view.currentAnimation);
        // Dropping to 100 makes the next poll quiet.
        level = 100;
        listen(400);
        assertEquals(2, view.currentAnimation);

        // The recording file is gone once playback starts; the cached copy is the one the pool
        // plays.
        assertFalse(new File(app.getFilesDir(), "sound.wav").exists());
        String copy = new File(app.getCacheDir(), "openal-sound.wav").getPath();
        ByteBuffer wav = read(copy);
        // The first sample sits right after the 44-byte header and was recorded loud; the last two
        // bytes hold a quiet sample.
        assertEquals(8000, wav.getShort(44));
        assertEquals(100, wav.getShort(wav.capacity() - 2));
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(SoundEnv.getInstance(app), "soundPool"));
        // The shadow pool plays nothing until the load is reported; the single playback at rate
        // 1.5 is the raised pitch.
        pool.notifyPathLoaded(copy, true);
        assertEquals(1, pool.getPathPlaybacks(copy).size());
        assertEquals(1.5f, pool.getPathPlaybacks(copy).get(0).rate, 0f);

        // talk animation 2 for the repeats computed from the ~1.4 s length (two 2 s rounds),
        // idle, then the reply: 2 with its sound, 3 with the answer, idle
        List<Integer> seen = new ArrayList<>(List.of(2));
        int idleAt = -1;
        // Steps through 8 s in 50 ms slices. seen keeps each new animation in order, and idleAt
        // keeps the time of the first change after playback began.
        for (int t = 0; t < 8000; t += 50) {
            idle(50);
            if (view.currentAnimation != seen.get(seen.size() - 1)) {
                seen.add(view.currentAnimation);
                if (idleAt < 0) idleAt = t;
            }
        }
        assertEquals(List.of(2, 0, 2, 3, 0), seen);
        // The switch to idle follows the repeats and must fall between 2 s and 4.5 s.
        assertTrue("idle at " + idleAt, idleAt > 2000 && idleAt < 4500);
    }

    @Test
    public void loudVoiceStopsAfterFifteenSeconds() throws Exception {
        tapHead1();
        long start = System.currentTimeMillis(); // recording starts in the next 30 ms
        idle(300);
        // level stays 8000, so only the length limit can end the recording; listen returns as soon
        // as the animation leaves 1.
        listen(20000);
        long took = System.currentTimeMillis() - start;
        assertEquals(2, view.currentAnimation);
        // The measured time also covers the 300 ms idle and up to 30 ms before recording starts,
        // hence the window from 15 s to 16.5 s.
        assertTrue("stopped after " + took, took >= 15000 && took < 16500);
    }

    @Test
    public void recordingGoesOnAfterAPauseAndEndsWhenTheScreenIsLeft() throws Exception {
        File wav = new File(app.getFilesDir(), "sound.wav");
        tapHead1();
        idle(300);
        // A pause and resume mid-recording does not stop it: the quiet level set afterwards still
        // ends it and plays it back.
        screen.pause().resume();
        level = 100;
        // Up to 15 rounds, each of 100 ms real sleep plus 100 ms of looper time, ending once the
        // file is gone.
        for (int t = 0; t < 15 && wav.exists(); t++) {
            nap(100);
            idle(100);
        }
        assertFalse(wav.exists()); // quiet again: played back
        assertTrue(new File(app.getCacheDir(), "openal-sound.wav").exists());

        tapHead1();
        idle(300);
        listen(300);
        // Leaving the screen mid-recording ends it while the file still exists.
        screen.pause().stop().destroy();
        long length = wav.length();
        nap(300);
        assertEquals(length, wav.length()); // the microphone is let go
        // The header's data size at offset 40 must equal the bytes after the 44-byte header.
        assertEquals(length - 44, read(wav.getPath()).getInt(40));
    }

    @Test
    public void recorderWritesWavAndReportsMaxSinceLastCall() throws Exception {
        // Three chunks, handed out one per read as the test allows them.
        short[][] chunks = {{100, -3000, 7}, {200}, {-50, 20}};
        int[] s = {0, 0, 0}; // chunks allowed, chunks served, reads begun
        source(n -> {
            synchronized (s) {
                s[2]++;
                s.notifyAll();
                // A chunk is served only while allowed exceeds served; otherwise the read sleeps
                // briefly and returns nothing, like a microphone with no new data.
                if (s[1] < s[0]) return chunks[s[1]++];
            }
            nap(5);
            return new short[0];
        });
        File file = new File(app.getFilesDir(), "r.wav");
        ExtAudioRecorder rec = ExtAudioRecorder.getInstanse(false);
        rec.setOutputFile(file.getPath());
        rec.prepare();
        rec.start();
        feed(s, 1);
        // The first chunk peaks at |-3000| = 3000. A second call right after gives 0 because the
        // peak restarts on each call.
        assertEquals(3000, rec.getMaxAmplitude());
        assertEquals(0, rec.getMaxAmplitude());
        feed(s, 2);
        // The next two chunks, {200} and {-50, 20}, peak at 200.
        assertEquals(200, rec.getMaxAmplitude());
        rec.stop();
        rec.reset();

        ByteBuffer wav = read(file.getPath());
        byte[] b = wav.array();
        // The chunk ids sit at offsets 0 (RIFF), 8 (WAVE followed by fmt ) and 36 (data).
        assertEquals("RIFFWAVEfmt data", new String(b, 0, 4) + new String(b, 8, 8) + new String(b, 36, 4));
        // Six 16-bit samples make 12 data bytes, so the file size is 44 + 12 and the RIFF size 36
        // + 12; then come the sample rate, bits per sample and data size.
        assertEquals(List.of(44 + 12, 36 + 12, 44100, 16, 12),
                List.of(b.length, wav.getInt(4), wav.getInt(24), (int) wav.getShort(34), wav.getInt(40)));
        short[] samples = new short[6];
        wav.position(44);
        wav.asShortBuffer().get(samples);
        // The samples follow the header in the order they were read.
        assertArrayEquals(new short[] {100, -3000, 7, 200, -50, 20}, samples);
    }

    /** Lets the source hand out n more chunks and waits until the recorder has handled them. */
    private static void feed(int[] s, int n) throws InterruptedException {
        synchronized (s) {
            // Waiting on s releases its lock, so the source thread can enter and serve chunks
            // meanwhile.
            s[0] += n;
            while (s[1] < s[0]) s.wait();
            // A read begun after the last chunk was served means the recorder has come back for
            // more, so it is done with that chunk.
            for (int reads = s[2]; s[2] == reads; ) s.wait();
        }
    }

    private static void source(java.util.function.IntFunction<short[]> read) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                // The chunk may be shorter than n, and its length is what the recorder is told was
                // read; an empty chunk reports 0.
                short[] c = read.apply(n);
                System.arraycopy(c, 0, a, off, c.length);
                return c.length;
            }
        });
    }

    private static ByteBuffer read(String path) throws Exception {
        // WAV fields are little-endian.
        return ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void nap(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    private void tapHead1() {
        screen = Robolectric.buildActivity(TalkingPuppiesActivity.class).setup();
        view = screen.get().findViewById(R.id.puppiesDrawableView);
        // Two seconds let the screen settle into animation 0 before the tap.
        idle(2000);
        assertEquals(0, view.currentAnimation);
        // The tap point is 37% across and 33% down the view.
        float x = 0.37f * view.getWidth(), y = 0.33f * view.getHeight();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up comes 50 ms after down, short of a long press, so the pair counts as a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // the tap is confirmed after the double-tap timeout, recording starts 50 ms later
        idle(ViewConfiguration.getDoubleTapTimeout() + 30);
        assertEquals(0, view.currentAnimation);
    }

    /** Runs the main looper in step with real time (the view times the recording with new Date()). */
    private void listen(int ms) {
        long start = System.currentTimeMillis();
        // Each step first sleeps until start + t in real time, then runs 100 ms of looper time.
        // For example, listen(400) runs at most four steps and stops early once the animation
        // leaves 1.
        for (int t = 100; t <= ms && view.currentAnimation == 1; t += 100) {
            nap(Math.max(0, start + t - System.currentTimeMillis()));
            idle(100);
        }
    }

    /** Runs the main looper; like the screen, draws the view whenever it was invalidated. */
    private void idle(int ms) {
        for (int t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Each 10 ms step draws at most once, and only when the view asked to be redrawn.
            if (view.isDirty()) view.draw(new Canvas());
        }
    }
}
