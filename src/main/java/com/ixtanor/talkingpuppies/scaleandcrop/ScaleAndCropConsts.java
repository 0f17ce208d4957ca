/*
 * Maps supported portrait screen sizes to scale-and-crop parameters and lists the asset frames to
 * convert. ScaleAndCropTask calls getResSizePoint, fetches that point's parameters from
 * resizeConsts and applies them to each named frame. Static blocks fill both tables when the class
 * loads, and getResSizePoint only returns points that are keys of resizeConsts.
 */
package com.ixtanor.talkingpuppies.scaleandcrop;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Repository of scale and crop parameters for every supported device resolution
 * 
 */
public class ScaleAndCropConsts {

    /**
     * Keys are (short side, long side) screen sizes, and lookups depend on Point comparing by
     * coordinates. Values give the scaled size and the pixels cut from each side.
     */
    public static Hashtable<Point,ScaleAndCropParams> resizeConsts;
    static{
        prepareResizeConstsInfo();
    }
    
    public static ArrayList<String> filesToScaleAndCrop;    
    static{
        prepareFilesInfo();
    }
    
    /**
     * The task zeroes the cuts and shrinks the scale for frames smaller than this in both
     * dimensions.
     */
    public static Point sourceSizePoint = new Point(800, 1280);

    private static void prepareResizeConstsInfo() {
        resizeConsts = new Hashtable<Point, ScaleAndCropParams>();
        resizeConsts.put(new Point(1080, 1920), new ScaleAndCropParams(800, 1280, 40, 40, 0, 0));
        resizeConsts.put(new Point(800, 1280), new ScaleAndCropParams(800, 1280, 0, 0, 0, 0));
        resizeConsts.put(new Point(720, 1280), new ScaleAndCropParams(800, 1280, 40, 40, 0, 0));
        // Arguments are width, height, left, right, top, bottom: 800x1200 minus 40+40 and 8+8
        // leaves 720x1184, the key.
        resizeConsts.put(new Point(720, 1184), new ScaleAndCropParams(800, 1200, 40, 40, 8, 8));
        resizeConsts.put(new Point(600, 1024), new ScaleAndCropParams(640, 1024, 20, 20, 0, 0));
        resizeConsts.put(new Point(540, 960), new ScaleAndCropParams(600, 960, 30, 30, 0, 0));
        resizeConsts.put(new Point(480, 854), new ScaleAndCropParams(536, 858, 28, 28, 2, 2));
        resizeConsts.put(new Point(480, 800), new ScaleAndCropParams(504, 806, 12, 12, 3, 3));
        resizeConsts.put(new Point(320, 480), new ScaleAndCropParams(320, 512, 0, 0, 16, 16));
        resizeConsts.put(new Point(240, 400), new ScaleAndCropParams(256, 410, 8, 8, 5, 5));
        resizeConsts.put(new Point(240, 320), new ScaleAndCropParams(240, 384, 0, 0, 32, 32));
    }

    private static void prepareFilesInfo() {
        filesToScaleAndCrop = new ArrayList<String>();
        // Names run from 1.jpg to 196.jpg.
        for (int i = 1; i <= 196; i++) {
            filesToScaleAndCrop.add(i + ".jpg");
        }
    }
    
    public static Point getResSizePoint(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        
        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // 48 dp converted to pixels, so 96 at density 2.0.
        int navigationBarHeightInPx = (int) (48 * context.getResources().getDisplayMetrics().density);
        Point p;
        
        if(!isLandscape) {
            p = new Point(width, height);
            if (resizeConsts.containsKey(p))
                return p;
            // Also matches when the reported height leaves out a navigation bar, e.g. 720x1088
            // plus 96 px gives the key 720x1184.
            p = new Point(width, height+navigationBarHeightInPx);
            if (resizeConsts.containsKey(p))
                return p;
        } else {
            // Swapped so landscape sizes match the portrait keys, and the bar is then added to the
            // long side.
            p = new Point(height, width);
            if (resizeConsts.containsKey(p))
                return p;
            p = new Point(height, width+navigationBarHeightInPx);
            if (resizeConsts.containsKey(p))
                return p;
        }
        
        // default return value for unknow resolution
        p = new Point(480, 800);
        // 480x800 is itself a key, so resizeConsts.get never returns null for a point from this
        // method.
        return p;
    }   
}
