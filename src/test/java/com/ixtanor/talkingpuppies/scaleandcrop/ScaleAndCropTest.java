/*
 * Checks under Robolectric the image helper's cropping and scaling, where four cuts come off left,
 * top, right and bottom: crop and cropAndScale count them in source pixels, and scaleAndCrop
 * counts them in scaled pixels. It also checks the lookup that turns a device configuration into a
 * supported frame size and resource folder. A red pixel at the first kept position must land at
 * (0,0) after each operation, which shows the left and top cuts line up.
 */
package com.ixtanor.talkingpuppies.scaleandcrop;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import com.ixtanor.talkingpuppies.conf.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScaleAndCropTest {

    @Test
    public void cutsComeOffEachSideBeforeOrAfterScaling() {
        ScaleAndCropImage image = ScaleAndCropImage.getInstance();
        Bitmap source = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888);
        source.setPixel(3, 2, Color.RED);

        // The cuts are left 3, top 2, right 1 and bottom 4, so width is 10-3-1=6, height is
        // 20-2-4=14, and the red pixel at (3,2) becomes the new corner.
        Bitmap cropped = image.crop(source, 3, 2, 1, 4);
        assertEquals(6, cropped.getWidth());
        assertEquals(14, cropped.getHeight());
        assertEquals(Color.RED, cropped.getPixel(0, 0));

        // scale 10x20 to 20x40 first: the red pixel is at (6,4) and cuts are in scaled pixels
        Bitmap scaledThenCropped = image.scaleAndCrop(source, 20, 40, 6, 4, 2, 6);
        // Width is 20-6-2=12 and height is 40-4-6=30.
        assertEquals(12, scaledThenCropped.getWidth());
        assertEquals(30, scaledThenCropped.getHeight());
        assertEquals(Color.RED, scaledThenCropped.getPixel(0, 0));

        // The same cuts as the plain crop give 6x14, and scaling to 12x28 then doubles both sides
        // while keeping the red corner.
        Bitmap croppedThenScaled = image.cropAndScale(source, 3, 2, 1, 4, 12, 28);
        assertEquals(12, croppedThenScaled.getWidth());
        assertEquals(28, croppedThenScaled.getHeight());
        assertEquals(Color.RED, croppedThenScaled.getPixel(0, 0));

        // the table's entries make a full 800x1280 frame exactly the screen's size
        for (Point screen : new Point[] {new Point(480, 800), new Point(720, 1184)}) {
            // The table is keyed by Point, which compares x and y, so a new Point with equal
            // values finds the entry holding the scale size and cuts.
            Bitmap frame = image.scaleAndCrop(Bitmap.createBitmap(800, 1280, Bitmap.Config.ARGB_8888),
                    ScaleAndCropConsts.resizeConsts.get(screen));
            assertEquals(screen, new Point(frame.getWidth(), frame.getHeight()));
        }
    }

    /**
     * The qualifiers change the configuration the application's resources report, and they stay in
     * effect for later calls in the same test.
     */
    private static Point resSizeFor(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        return ScaleAndCropConsts.getResSizePoint(RuntimeEnvironment.getApplication());
    }

    @Test
    public void resolutionLookup() {
        assertEquals(new Point(720, 1280), resSizeFor("w360dp-h640dp-port-xhdpi"));
        // Landscape hdpi 640x360 dp is 960x540 px, yet the result gives the short side first.
        assertEquals(new Point(540, 960), resSizeFor("w640dp-h360dp-land-hdpi"));
        // 1080x1776 plus a 48dp (144 px) navigation bar
        assertEquals(new Point(1080, 1920), resSizeFor("w360dp-h592dp-port-xxhdpi"));
        // in landscape the bar shortens the long side: 1776x1080
        assertEquals(new Point(1080, 1920), resSizeFor("w592dp-h360dp-land-xxhdpi"));
        // 320x470 dp at mdpi is 320x470 px, and the lookup gives the 480x800 entry rather than the
        // raw size.
        assertEquals(new Point(480, 800), resSizeFor("w320dp-h470dp-port-mdpi"));
        Context context = RuntimeEnvironment.getApplication();
        // The folder follows the mdpi qualifiers set just above, so this check must stay after
        // that lookup.
        assertEquals("480x800", Consts.getResFolder(context));
    }
}
