/*
 * Stores the promoted apps of one app id as a JSON string in the default shared preferences, and
 * refreshes them from the cross-promo server. Callers take the single instance and call initialize
 * before anything else, because every other method uses the context and app id it keeps.
 * ifDownloadNewData decides from the stored download time. downloadData fetches on its own thread
 * and saves through saveCrossPromoSet, where the screen later reads the result.
 */
package com.ixtanor.talkingpuppies.crosspromo;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the promoted apps of one app id in the app's preferences, and renews them from the
 * cross-promo server when they are due.
 */
public class CrossPromoLogic {

    /**
     * Created lazily under the class lock, so all callers share one instance and its last
     * initialize.
     */
    private static CrossPromoLogic instance;

    private String appId;
    private Context context;

    public static synchronized CrossPromoLogic getInstance() {
        if (instance == null) {
            instance = new CrossPromoLogic();
        }
        return instance;
    }

    public void initialize(String appId, Context context) {
        this.appId = appId;
        // Keeps the application context, not the caller's, so the long-lived instance holds no
        // activity.
        this.context = context.getApplicationContext();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * One key per app id, such as crosspromo_talkingpuppies, so different apps' sets never
     * overwrite each other.
     */
    private static String key(String appId) {
        return "crosspromo_" + appId;
    }

    /** The stored set, null when none is stored. */
    public CrossPromoSet getCrossPromoSet() {
        String json = prefs().getString(key(appId), null);
        if (json == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            CrossPromoSet set = CrossPromoSet.initial(o.getString("appId"));
            set.downloaded = o.getLong("downloaded");
            set.settings = readItems(o.getJSONArray("settings"));
            return set;
        } catch (JSONException e) {
            // A string that does not parse counts as no set, which also makes ifDownloadNewData
            // ask for a download.
            Log.e("CrossPromo", "stored set unreadable", e);
            return null;
        }
    }

    public void saveCrossPromoSet(CrossPromoSet set) {
        try {
            JSONArray items = new JSONArray();
            for (CrossPromoItem item : set.settings) {
                // Android's JSONObject drops a key put with a null value, so a missing ico_url is
                // left out and readItems reads it back as null.
                items.put(new JSONObject().put("title", item.title).put("url", item.url)
                        .put("ico_url", item.ico_url).put("ico_local", item.ico_local));
            }
            JSONObject o = new JSONObject().put("appId", set.appId).put("downloaded", set.downloaded)
                    .put("settings", items);
            prefs().edit().putString(key(set.appId), o.toString()).commit();
        } catch (JSONException e) {
            Log.e("CrossPromo", "set not stored", e);
        }
    }

    /** True when the stored set was never downloaded or is older than a day. */
    public boolean ifDownloadNewData() {
        CrossPromoSet set = getCrossPromoSet();
        // Example: a set downloaded 25 hours ago gives 90,000,000 ms, above the 86,400,000 ms
        // interval, so a download is due; a set from CrossPromoSet.initial has downloaded 0 and is
        // always due.
        return set == null || set.downloaded == 0
                || System.currentTimeMillis() - set.downloaded > CrossPromoConsts.DOWNLOAD_INTERVAL_MILIS;
    }

    /**
     * Fetches the app id's promoted apps off the main thread and stores them with the time. The
     * stored set stays when the server can't be reached or answers wrongly.
     */
    public void downloadData() {
        // Copied into a local, so the thread fetches and stores for the app id current at the
        // call, even if initialize runs again meanwhile.
        final String appId = this.appId;
        final String address = CrossPromoConsts.serverUrl(context) + "crosspromo?app=" + Uri.encode(appId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CrossPromoSet set = CrossPromoSet.initial(appId);
                    set.settings = readItems(new JSONArray(fetch(address)));
                    set.downloaded = System.currentTimeMillis();
                    saveCrossPromoSet(set);
                } catch (IOException | JSONException e) {
                    Log.e("CrossPromo", "download failed, the stored set stays", e);
                }
            }
        }).start();
    }

    private static String fetch(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // A non-200 answer is thrown as IOException, so downloadData keeps the stored set.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("cross-promo server answered " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static List<CrossPromoItem> readItems(JSONArray array) throws JSONException {
        List<CrossPromoItem> items = new ArrayList<CrossPromoItem>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CrossPromoItem item = new CrossPromoItem();
            // title and url are required: an item missing either throws, and the whole download or
            // stored set is rejected.
            item.title = o.getString("title");
            item.url = o.getString("url");
            item.ico_url = o.optString("ico_url", null);
            item.ico_local = o.optInt("ico_local");
            items.add(item);
        }
        return items;
    }
}
