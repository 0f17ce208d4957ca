package com.ixtanor.talkingpuppies.scaleandcrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.github.ignition.core.tasks.IgnitedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Task used for creating cached versions of images scaled and cropped for
 * particular device resolution. It first removes all old cached versions then
 * calculates scale and crop params for particular device resolution and
 * creates new cache.
 * 
 * 
 */
public class ScaleAndCropTask extends IgnitedAsyncTask<Context, Void, Integer, Boolean> {

    Context context;

    /* (non-Javadoc)
     * @see com.github.ignition.core.tasks.IgnitedAsyncTask#run(java.lang.Object[])
     */
    @Override
    protected Boolean run(Void... params) throws Exception {
        // Exceptions from building the cache are printed here and passed on to onError, so only a
        // run that built the whole cache reaches onCompleted. run returns false.
        try {
            context = getContext();
            prepareImagesCache();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return false;
    }

    /* (non-Javadoc)
     * @see com.github.ignition.core.tasks.IgnitedAsyncTask#onCompleted(java.lang.Object, java.lang.Object)
     */
    @Override
    protected void onCompleted(Context context, Boolean result) {
        // Reports true whatever result is.
        if(context instanceof ScaleAndCropTaskInterface) {
            ((ScaleAndCropTaskInterface)context).scaleAndCropFinished( true);
        }
    }

    /* (non-Javadoc)
     * @see com.github.ignition.core.tasks.IgnitedAsyncTask#onError(java.lang.Object, java.lang.Exception)
     */
    @Override
    protected void onError(Context context, Exception error) {
        error.printStackTrace();
        if(context instanceof ScaleAndCropTaskInterface) {
            ((ScaleAndCropTaskInterface)context).scaleAndCropError(error.getMessage());
        }
    }

    /* (non-Javadoc)
     * @see com.github.ignition.core.tasks.IgnitedAsyncTask#onProgress(java.lang.Object, java.lang.Object[])
     */
    @Override
    protected void onProgress(Context context, Integer... progress) {
        super.onProgress(context, progress);
        if(context instanceof ScaleAndCropTaskInterface) {
            ((ScaleAndCropTaskInterface)context).scaleAndCropProgress(progress[0]);
        }
    }

    private void prepareFrames() throws IOException {
        // obtain scale and crop params for particular resolution
        final Point resPoint = ScaleAndCropConsts.getResSizePoint(context);
        // getResSizePoint only returns keys present in the table, so this lookup is non-null.
        final ScaleAndCropParams scaleAndCropParams = ScaleAndCropConsts.resizeConsts.get(resPoint);
        InputStream raw;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        int progress;
        for (int i = 0; i < ScaleAndCropConsts.filesToScaleAndCrop.size(); i++) {
            String frame = ScaleAndCropConsts.filesToScaleAndCrop.get(i);
            raw = context.getAssets().open(frame);
            Bitmap bmp = BitmapFactory.decodeStream(raw, null, opt);
            raw.close();
            ScaleAndCropParams scaleAndCropParamsNew = new ScaleAndCropParams(scaleAndCropParams);
            // Applies only when the frame is smaller on both axes. Example: a 400-wide frame gives
            // a ratio of 0.5, so 800x1280 becomes 400x640. Both axes use the width ratio.
            if (bmp.getWidth() < ScaleAndCropConsts.sourceSizePoint.x
                    && bmp.getHeight() < ScaleAndCropConsts.sourceSizePoint.y) {
                scaleAndCropParamsNew.zeroCuts();
                scaleAndCropParamsNew.scaleX *= (float) bmp.getWidth() / (float) ScaleAndCropConsts.sourceSizePoint.x;
                scaleAndCropParamsNew.scaleY *= (float) bmp.getWidth() / (float) ScaleAndCropConsts.sourceSizePoint.x;
            }
            Bitmap modifiedBmp = ScaleAndCropImage.getInstance().scaleAndCrop(bmp,
                    scaleAndCropParamsNew);
            // Writes to app-private storage under the asset's own name, replacing any earlier
            // file.
            FileOutputStream out = context.openFileOutput(frame, Context.MODE_PRIVATE);
            if(getFileExt(frame).equalsIgnoreCase("jpg")) {
                modifiedBmp.compress(Bitmap.CompressFormat.JPEG, 90, out );
            } else {
                modifiedBmp.compress(Bitmap.CompressFormat.PNG, 90, out );
            }
            out.close();
            // Multiplying before dividing keeps integer precision. Example: i = 97 of 196 gives 98
            // * 100 / 196 = 50, and the last frame gives 100.
            progress = ((i + 1) * 100) / ScaleAndCropConsts.filesToScaleAndCrop.size();
            publishProgress(progress);
        }
    }

    private void prepareImagesCache() throws IOException {
        // first remove all old files
        removeAllFiles();
        // then prepare new frames
        prepareFrames();
    }

    private void removeAllFiles() {
        File dir = context.getFilesDir();
        String[] files = context.fileList();
        for (int i = 0; i < files.length; i++) {
            String filename = files[i];
            File f = new File(dir, filename);
            if (f.exists())
                f.delete();
        }
    }
    
    public String getFileExt(String fileName) {
        // Returns the text after the last dot. With no dot, lastIndexOf gives -1, so the whole
        // name is returned.
        return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
    }
}
