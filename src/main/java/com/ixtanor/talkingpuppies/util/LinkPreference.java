/*
 * A preference row whose click opens its url with ACTION_VIEW. Its icon comes from a local
 * resource, or is downloaded on a background thread and applied on the main thread. setIconId has
 * to run before setIconUrl, since a nonzero id makes setIconUrl skip the download.
 */
package com.ixtanor.talkingpuppies.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A row showing a label and an icon (the local one when given, else the one fetched from its url
 * off the main thread); a click opens the row's url.
 */
public class LinkPreference extends Preference {

    private int iconId;
    private String url;

    public LinkPreference(Context context) {
        super(context);
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
        if (iconId != 0) {
            setIcon(iconId);
        }
    }

    public void setIconUrl(final String iconUrl) {
        // No download when a local icon is set or no url is given; the row keeps whatever icon it
        // has.
        if (iconId != 0 || iconUrl == null || iconUrl.length() == 0) {
            return;
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(iconUrl).openStream()) {
                    final Bitmap icon = BitmapFactory.decodeStream(in);
                    // setIcon changes the row's view state, so the decoded bitmap is handed to the
                    // main looper.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setIcon(new BitmapDrawable(getContext().getResources(), icon));
                        }
                    });
                } catch (IOException e) {
                    // A failed fetch only logs, and the row stays without that icon.
                    Log.e("LinkPreference", "icon not fetched: " + iconUrl, e);
                }
            }
        }).start();
    }

    public void setLabel(String label) {
        setTitle(label);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    protected void onClick() {
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
