package com.ixtanor.talkingpuppies.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;

/** A preference row that shows an icon beside its title. */
public class IconPreference extends Preference {

    public IconPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconPref(Drawable icon) {
        setIcon(icon);
    }
}
