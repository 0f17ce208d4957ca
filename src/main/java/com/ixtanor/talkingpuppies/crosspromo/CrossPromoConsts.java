package com.ixtanor.talkingpuppies.crosspromo;

import android.content.Context;
import android.content.Intent;

import com.ixtanor.talkingpuppies.R;

public class CrossPromoConsts {

    /** A downloaded set is renewed when it is older than this. */
    public static final long DOWNLOAD_INTERVAL_MILIS = 24 * 60 * 60 * 1000L;

    /** The cross-promo server's address, a setting (the stand-in in stubs/ runs on this machine). */
    public static String serverUrl(Context context) {
        return context.getString(R.string.crosspromo_server_url);
    }

    /** The app walls, each standing for the app id whose promoted apps it lists. */
    public enum APPLICATION_WALLS {
        WALL_APPLICATION("talkingpuppies");

        private static final String EXTRA_WALL = "crosspromo_wall";

        public final String appId;

        APPLICATION_WALLS(String appId) {
            this.appId = appId;
        }

        public void attachTo(Intent intent) {
            intent.putExtra(EXTRA_WALL, name());
        }

        /** The wall an intent was marked with. */
        public static APPLICATION_WALLS from(Intent intent) {
            return valueOf(intent.getStringExtra(EXTRA_WALL));
        }
    }
}
