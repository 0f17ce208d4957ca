/*
 * Drives the splash screen under Robolectric through a first start, a failed first start and a
 * later start, and checks the menu's two buttons. The first-start tests capture the splash's
 * AsyncTask instead of letting it run. They run it on a worker thread, then idle the main looper
 * so its progress reports and result arrive on the main thread as they would on a device. The
 * "1_0_0_0" preference decides which path the splash takes. The menu check advances the paused
 * looper's clock to time the one-second hand-off.
 */
package com.ixtanor.talkingpuppies.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixtanor.talkingpuppies.R;
import com.ixtanor.talkingpuppies.scaleandcrop.ScaleAndCropConsts;
import com.ixtanor.talkingpuppies.wallpaper.TalkingPuppiesPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /** Runs a first start and checks every frame's size, the dialog, the flag, the toast and the menu. */
    private void firstRun(int frameWidth, int frameHeight) throws Exception {
        // Built without setup only to reach the application's files directory before the real
        // first start.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
        // A stray file left in the files directory; the first run is expected to delete it, which
        // the later exists check confirms.
        File old = new File(splash.getApplication().getFilesDir(), "old.jpg");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());

        splash = startFirstRun();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.app_files_scaleandcrop_finished), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isIndeterminate());
        assertEquals(100, dialog.getProgress());
        assertFalse(dialog.isShowing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("1_0_0_0", true));
        assertFalse(old.exists());
        // With inJustDecodeBounds set, decodeFile reads only each JPEG's size into outWidth and
        // outHeight and builds no bitmap.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Frames are named 1.jpg to 196.jpg, and the message names the frame whose size is wrong.
        for (int frame = 1; frame <= 196; frame++) {
            BitmapFactory.decodeFile(new File(splash.getFilesDir(), frame + ".jpg").getPath(), bounds);
            assertEquals("frame " + frame, frameWidth, bounds.outWidth);
            assertEquals("frame " + frame, frameHeight, bounds.outHeight);
        }
        assertMenuOpensAfterOneSecond(splash);
    }

    /** Starts the splash on a first run and runs its task through on a worker thread. */
    private static SplashActivity startFirstRun() throws InterruptedException {
        List<Runnable> tasks = new ArrayList<>();
        // The executor only collects the submitted runnables, so the splash's task does not start
        // until the test runs it.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // setup() takes the activity through create, start and resume, which shows the dialog and
        // submits the task.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isIndeterminate());
        // Only the first submitted runnable is run, and its background work happens off the main
        // thread; join waits for it to end.
        Thread worker = new Thread(tasks.get(0));
        worker.start();
        worker.join();
        assertTrue(dialog.isIndeterminate()); // the task's reports wait for the main thread
        // Draining the main looper delivers the queued progress updates and then the task's
        // result.
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    @Test
    public void firstRunWithAFrameMissingShowsTheErrorAndTriesAgainNextTime() throws Exception {
        // The static list gets an entry with no matching frame, so the task reports an error
        // naming it.
        ScaleAndCropConsts.filesToScaleAndCrop.add("197.jpg");
        try {
            SplashActivity splash = startFirstRun();
            assertTrue(ShadowToast.getTextOfLatestToast().contains("197.jpg"));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // The flag stays true, so the next start runs the preparation again.
            assertTrue(PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("1_0_0_0", true));
            // Two seconds pass with no menu, although a successful start opens it after one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            // The list is static state, so the entry is removed even when an assertion fails.
            ScaleAndCropConsts.filesToScaleAndCrop.remove("197.jpg");
        }
    }

    private static void assertMenuOpensAfterOneSecond(SplashActivity splash) {
        // idleFor moves the looper's clock forward and runs whatever falls due. At 900 ms nothing
        // has started, and the extra 100 ms reaches the one-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(LauncherActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The splash also finishes itself when it opens the menu.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstRunPreparesFramesForDefaultDisplay() throws Exception {
        // 320x470 is not in the table: the 480x800 entry (504x806), scaled by 80/800 for the 80x128 frames
        firstRun(50, 80);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-hdpi")
    public void firstRunPreparesFramesFor540x960() throws Exception {
        firstRun(60, 96);
    }

    @Test
    public void laterRunOpensMenuWithoutTask() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
        // commit writes synchronously, so the flag is already false when the second activity reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(splash.getApplication()).edit().putBoolean("1_0_0_0", false).commit();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No dialog means no preparation task was started.
        assertNull(ShadowDialog.getLatestDialog());
        assertMenuOpensAfterOneSecond(splash);
    }

    @Test
    public void menuOpensPuppiesAndSettings() {
        LauncherActivity menu = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        menu.findViewById(R.id.btnPlay).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees the settings
        // intent.
        Intent play = shadowOf(menu).getNextStartedActivity();
        assertEquals(TalkingPuppiesActivity.class.getName(), play.getComponent().getClassName());
        menu.findViewById(R.id.btnSettings).performClick();
        Intent settings = shadowOf(menu).getNextStartedActivity();
        assertEquals(TalkingPuppiesPreferenceActivity.class.getName(), settings.getComponent().getClassName());
    }
}
