package com.ixtanor.talkingpuppies.conf;

import android.content.Context;
import android.graphics.Point;

import com.ixtanor.talkingpuppies.scaleandcrop.ScaleAndCropConsts;

import java.util.Calendar;
import java.util.Locale;

/**
 * Animation tables and device-dependent names. Animations: 0 day idle, 1 and 4 listening while
 * recording, 2 and 3 talking, 5 and 6 held while dragged, 7-12 button animations, 13 night start,
 * 17 night idle, 14 and 18 night listening, 15 and 16 night talking, 19 and 20 night held.
 */
public class Consts {

    /** Frame file numbers ("N.jpg" in the app's files) of each animation, in playing order. */
    public static final int[][] appAnimationFrames = {
            /*  0 */ {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12},
            /*  1 */ {13, 14, 15, 16, 17, 18, 19, 20},
            /*  2 */ {21, 22, 23, 24, 25, 26, 27, 28, 29, 30},
            /*  3 */ {31, 32, 33, 34, 35, 36, 37, 38, 39, 40},
            /*  4 */ {41, 42, 43, 44, 45, 46, 47, 48},
            /*  5 */ {49, 50, 51, 52, 53, 54, 55, 56},
            /*  6 */ {57, 58, 59, 60, 61, 62, 63, 64},
            /*  7 */ {65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76},
            /*  8 */ {77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88},
            /*  9 */ {89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100},
            /* 10 */ {101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112},
            /* 11 */ {113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124},
            /* 12 */ {125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136},
            /* 13 */ {137, 138, 139, 140, 141, 142, 143, 144, 145, 146},
            /* 14 */ {147, 148, 149, 150, 151, 152, 153, 154},
            /* 15 */ {155, 156, 157, 158, 159, 160, 161, 162},
            /* 16 */ {163, 164, 165, 166, 167, 168, 169, 170},
            /* 17 */ {171, 172, 173, 174, 175, 176, 177, 178, 179, 180},
            /* 18 */ {181, 182, 183, 184, 185, 186},
            /* 19 */ {187, 188, 189, 190, 191},
            /* 20 */ {192, 193, 194, 195, 196}
    };

    /** Time in ms that each frame of appAnimationFrames stays on screen. */
    public static final int[][] appAnimationTimes = {
            /*  0 */ {150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150},
            /*  1 */ {120, 120, 120, 120, 120, 120, 120, 120},
            /*  2 */ {200, 200, 200, 200, 200, 200, 200, 200, 200, 200},
            /*  3 */ {200, 200, 200, 200, 200, 200, 200, 200, 200, 200},
            /*  4 */ {120, 120, 120, 120, 120, 120, 120, 120},
            /*  5 */ {100, 100, 100, 100, 100, 100, 100, 100},
            /*  6 */ {100, 100, 100, 100, 100, 100, 100, 100},
            /*  7 */ {120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120},
            /*  8 */ {120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120},
            /*  9 */ {120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120},
            /* 10 */ {120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120},
            /* 11 */ {120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120},
            /* 12 */ {120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120},
            /* 13 */ {150, 150, 150, 150, 150, 150, 150, 150, 150, 150},
            /* 14 */ {120, 120, 120, 120, 120, 120, 120, 120},
            /* 15 */ {200, 200, 200, 200, 200, 200, 200, 200},
            /* 16 */ {200, 200, 200, 200, 200, 200, 200, 200},
            /* 17 */ {180, 180, 180, 180, 180, 180, 180, 180, 180, 180},
            /* 18 */ {120, 120, 120, 120, 120, 120},
            /* 19 */ {100, 100, 100, 100, 100},
            /* 20 */ {100, 100, 100, 100, 100}
    };

    /**
     * Repeats after which an animation returns to idle; negative where it loops until something
     * replaces it (idle, listening, talking, held, and the button animations that end with their
     * sound).
     */
    public static final int[] appAnimationRepeats = {
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 2, -1, -1, -1, -1, -1, -1, -1
    };

    /** Name of the folder for the screen size, "(width)x(height)" of the size's table key. */
    public static String getResFolder(Context context) {
        Point p = ScaleAndCropConsts.getResSizePoint(context);
        return p.x + "x" + p.y;
    }

    /** True from 22:00 until 6:00 by the device's clock and time zone. */
    public static boolean isBetween22PMand6AM() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= 22 || hour < 6;
    }

    /** Suffix of the sound files recorded in the device's language: "dzwiek5_pl.mp3". */
    public static String getLanguageSuffix() {
        return "_" + Locale.getDefault().getLanguage();
    }
}
