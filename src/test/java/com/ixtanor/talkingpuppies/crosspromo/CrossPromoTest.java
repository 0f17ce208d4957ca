/*
 * Tests the cross-promotion rows in the settings screen and the app-wall screen, their downloads
 * from a local HTTP server, and when a download is due. CrossPromoLogic is a singleton that each
 * test clears and then re-initializes with an app id. Sets are stored through it before screens
 * open, so the screens show them. Downloads and icon loads finish after the calls that start them,
 * so the tests poll while idling the main looper. The server tests use port 8731.
 */
package com.ixtanor.talkingpuppies.crosspromo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.*;

import com.ixtanor.talkingpuppies.R;
import com.ixtanor.talkingpuppies.application.TalkingPuppiesActivity;
import com.ixtanor.talkingpuppies.wallpaper.TalkingPuppiesPreferenceActivity;
import com.sun.net.httpserver.HttpServer;
import crosspromoserver.CrossPromoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoTest {
    /**
     * App id whose set the settings screen uses in these tests.
     */
    private static final String WP = "wp-talkingpuppies";
    /**
     * Prefix shared by the store links checked below.
     */
    private static final String STORE = "https://play.google.com/store/apps/";
    private static final Class<TalkingPuppiesPreferenceActivity> SETTINGS = TalkingPuppiesPreferenceActivity.class;
    private HttpServer server;

    @Before
    public void setUp() {
        // Clears the singleton so nothing from an earlier test is reused.
        ReflectionHelpers.setStaticField(CrossPromoLogic.class, "instance", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0)); // the puppies' sounds
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees port 8731 for the next test.
        if (server != null) server.stop(0);
    }

    @Test
    public void settingsShowsItsRowsAndStoresChoices() {
        // Stamped now, so no download is due and the screen shows the stored rows.
        CrossPromoSet set = set(System.currentTimeMillis());
        set.settings.add(item("B"));
        logic(WP).saveCrossPromoSet(set);
        PreferenceActivity a = open(SETTINGS, null);
        // Seven rows: sound and background settings, the promo category, A, B and the link to
        // other apps, then the trademark category.
        Preference[] r = rows(a, 7);
        assertEquals("sound_checkbox_pref", r[0].getKey());
        assertEquals("select_background", r[1].getKey());
        assertRows(r, 2, a.getString(R.string.recomended_free_apps), "A", "B", a.getString(R.string.view_other_apps));
        assertTrue(r[6] instanceof PreferenceCategory);
        assertEquals(a.getString(R.string.trade_mark), r[6].getTitle().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        // Clicking row 0 stores true for the checkbox.
        click(a, 0);
        assertTrue(prefs.getBoolean("sound_checkbox_pref", false));
        click(a, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Position 1 in the background dialog stores "park" and shows "Park" as the row's summary.
        idle();
        assertEquals("Park", r[1].getSummary().toString());
        assertEquals("park", prefs.getString("select_background", null));
        // Row 5 opens the developer page, and row 4 opens B's own URL built by item().
        assertOpens(a, 5, STORE + "developer?id=Example+Studio");
        assertOpens(a, 4, "https://B/");
    }

    @Test
    public void settingsDownloadOnFirstOpenThenServerAppsShown() throws Exception {
        startServer();
        // Nothing is stored yet, so opening the screen starts a download.
        open(SETTINGS, null);
        await(() -> logic(WP).getCrossPromoSet().downloaded != 0);
        PreferenceActivity a = open(SETTINGS, null);
        Preference[] r = rows(a, 7);
        // Icons arrive after the screen opens, so the rows are polled until both have one.
        await(() -> r[3].getIcon() != null && r[4].getIcon() != null);
        assertRows(r, 3, "Talking Puppies", "Dancing Kittens");
        assertOpens(a, 3, STORE + "details?id=com.ixtanor.talkingpuppies");
        // server stopped, download due: the screen still opens with the stored rows
        server.stop(0);
        // Cleared so tearDown skips the stopped server.
        server = null;
        CrossPromoSet due = logic(WP).getCrossPromoSet();
        // A stamp 1 ms after the epoch is far older than a day, so the next open tries a download
        // that fails.
        due.downloaded = 1;
        logic(WP).saveCrossPromoSet(due);
        // The stored rows still fill the screen, server titles included.
        assertEquals("Dancing Kittens", rows(open(SETTINGS, null), 7)[4].getTitle().toString());
    }

    @Test
    public void appWallFromButtonOneListsServerAppsForItsWall() throws Exception {
        startServer();
        Activity puppies = open(TalkingPuppiesActivity.class, null);
        // button1 on the puppy screen starts the wall activity.
        puppies.findViewById(R.id.button1).performClick();
        Intent wall = shadowOf(puppies).getNextStartedActivity();
        assertEquals(CrossPromoActivity.class.getName(), wall.getComponent().getClassName());
        // The first open with the button's intent starts the download for the wall's own app id.
        open(CrossPromoActivity.class, wall);
        await(() -> logic("talkingpuppies").getCrossPromoSet().downloaded != 0);
        // A second open shows the downloaded rows.
        PreferenceActivity a = open(CrossPromoActivity.class, wall);
        Preference[] r = rows(a, 2);
        await(() -> r[1].getIcon() != null);
        assertRows(r, 0, "Talking Puppies Wallpaper", "Dancing Kittens");
        assertOpens(a, 1, STORE + "details?id=com.ixtanor.dancingkittens");
    }

    @Test
    public void downloadDueWhenNoneNeverOrOlderThanADay() {
        CrossPromoLogic logic = logic(WP);
        // No set stored, so a download is due.
        assertTrue(logic.ifDownloadNewData());
        logic.saveCrossPromoSet(set(0));
        // A stamp of 0 counts as never downloaded.
        assertTrue(logic.ifDownloadNewData());
        logic.saveCrossPromoSet(set(System.currentTimeMillis() - 23 * 3600_000L));
        // 23 hours old is not due while 25 hours old is, so the limit lies between them.
        assertFalse(logic.ifDownloadNewData());
        logic.saveCrossPromoSet(set(System.currentTimeMillis() - 25 * 3600_000L));
        assertTrue(logic.ifDownloadNewData());
    }

    @Test
    public void failedDownloadKeepsTheStoredSet() throws Exception {
        CrossPromoLogic logic = logic(WP);
        logic.saveCrossPromoSet(set(5));
        downloadKeeps(logic); // nothing listens
        int[] calls = {0};
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8731), 0);
        server.createContext("/", exchange -> { // first 500, then an answer that is no JSON
            // calls is incremented before the status is chosen, so the first answer is "[]" with
            // 500 and each later one is "<html>" with 200.
            byte[] body = (calls[0]++ == 0 ? "[]" : "<html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(calls[0] == 1 ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The first call gets 500 and the second a body that is not JSON; both leave the set as
        // stored.
        downloadKeeps(logic);
        downloadKeeps(logic);
    }

    private void startServer() throws Exception {
        // Serves the app list from the TSV file on port 8731.
        server = CrossPromoServer.start(8731, new File("stubs/crosspromoserver/apps.tsv"));
    }

    private static CrossPromoLogic logic(String appId) {
        // The shared instance is re-initialized with the app id and application on every call.
        CrossPromoLogic logic = CrossPromoLogic.getInstance();
        logic.initialize(appId, RuntimeEnvironment.getApplication());
        return logic;
    }

    private static CrossPromoSet set(long downloaded) {
        // Starts from the initial set for WP, sets the stamp the due check reads and adds row A.
        CrossPromoSet set = CrossPromoSet.initial(WP);
        set.downloaded = downloaded;
        set.settings.add(item("A"));
        return set;
    }

    private static CrossPromoItem item(String title) {
        CrossPromoItem item = new CrossPromoItem();
        item.title = title;
        item.url = "https://" + title + "/";
        // A bundled icon, so rows built from these items have an icon without any download.
        item.ico_local = R.mipmap.en_generic_rgb_wo_60;
        return item;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Preference[] rows(PreferenceActivity a, int count) {
        // Fails on a wrong row count before any row is read.
        assertEquals(count, a.getPreferenceScreen().getPreferenceCount());
        Preference[] rows = new Preference[count];
        for (int i = 0; i < count; i++) rows[i] = a.getPreferenceScreen().getPreference(i);
        return rows;
    }

    private static void assertRows(Preference[] rows, int from, String... titles) {
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rows[from + i].getTitle().toString());
            // The title doubles as the failure message for a missing icon.
            assertNotNull(titles[i], rows[from + i].getIcon());
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(PreferenceActivity a, int row) {
        // The row index is passed as both position and id, and idling then runs whatever the click
        // posted.
        a.getListView().performItemClick(null, row, row);
        idle();
    }

    private static void assertOpens(PreferenceActivity a, int row, String url) {
        click(a, row);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** Runs a download, waits for its threads, checks the stored set is unchanged. */
    private static void downloadKeeps(CrossPromoLogic logic) throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        logic.downloadData();
        // Threads absent before the call are taken as the download's, and each is joined for up to
        // 5 s.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t)) t.join(5000);
        CrossPromoSet set = logic.getCrossPromoSet();
        // Stamp 5 and row A show that the stored set was not replaced.
        assertEquals(5, set.downloaded);
        assertEquals("A", set.settings.get(0).title);
    }

    /** Polls, idling the main looper for posted icons, until done or 5 s have passed. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of 20 ms, about 5 s. On timeout it returns quietly and leaves the
        // caller's assertions to fail.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }
}
