/*
 * Writes info messages to the Android log under the single tag Ads.
 */
package com.tellato.android.ads;

import android.util.Log;

/** The ads wrapper's log. */
public class CCLog {
    private static final String TAG = "Ads";

    public static void i(String message) {
        Log.i(TAG, message);
    }
}
