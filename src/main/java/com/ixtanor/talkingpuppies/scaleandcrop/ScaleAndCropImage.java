package com.ixtanor.talkingpuppies.scaleandcrop;

import android.graphics.Bitmap;

/**
 * Helper class for scaling and cropping images. There is possibility to first
 * scale then crop or to do it in reversed order depending on which method is
 * used scale(), crop(), scaleAndCrop(), cropAndScale()
 * 
 */
public class ScaleAndCropImage {

	/**
	 * volatile is needed for the double-checked locking below, so that another thread never sees a
	 * half-built instance. The class holds no state.
	 */
	private static volatile ScaleAndCropImage instance = null;

	public static ScaleAndCropImage getInstance() {
		if (instance == null) {
			synchronized (ScaleAndCropImage.class) {
				if (instance == null) {
					instance = new ScaleAndCropImage();
				}
			}
		}
		return instance;
	}

	private ScaleAndCropImage() {

	}

	/**
	 * Scales image to particular 'x' and 'y' sizes
	 * 
	 * @param source
	 *            - bitmap to be scaled
	 * @param x
	 *            - scaled image's width
	 * @param y
	 *            - scaled image's height
	 * @return - scaled image
	 */
	public Bitmap scale(Bitmap source, int x, int y) {
		// With filter false the pixels are sampled without smoothing.
		return Bitmap.createScaledBitmap(source, x, y, false);
	}

	/**
	 * Crops image - cuts (removes) particular amount of pixels from each side,
	 * left cut removes pixels lets say -> == pixels, top cut pixels in the way
	 * ^ ...
	 * 
	 * @param source
	 * @param cutLeft
	 *            - number of pixels to cut from left side of the picture
	 * @param cutTop
	 *            - number of pixels to cut from top of the picture
	 * @param cutRight
	 *            - number of pixels to cut from right side of the picture
	 * @param cutBottom
	 *            - number of pixels to cut from bottom side of the picture
	 * @return - cropped image
	 */
	public Bitmap crop(Bitmap source, int cutLeft, int cutTop, int cutRight,
			int cutBottom) {
		int cropX, cropY;
		cropX = cutLeft;
		cropY = cutTop;
		int cropWidth, cropHeight;
		// Each crop size must stay positive, or createBitmap throws IllegalArgumentException.
		// Example: an 800-wide bitmap with cuts of 40 and 40 gives 720 pixels starting at x = 40.
		cropWidth = source.getWidth() - cutLeft - cutRight;
		cropHeight = source.getHeight() - cutTop - cutBottom;

		return Bitmap.createBitmap(source, cropX, cropY, cropWidth,
				cropHeight);
	}

	/**
	 * 
	 * @param source
	 * @param scaleX
	 *            - scaled image's width
	 * @param scaleY
	 *            - scaled image's height
	 * @param cutLeft
	 *            - number of pixels to cut from left (counted after scaling)
	 * @param cutTop
	 *            - number of pixels to cut from top (counted after scaling)
	 * @param cutRight
	 *            - number of pixels to cut from right (counted after scaling)
	 * @param cutBottom
	 *            - number of pixels to cut from bottom (counted after scaling)
	 * @return - scaled and then cropped image
	 */
	public Bitmap scaleAndCrop(Bitmap source, int scaleX, int scaleY,
			int cutLeft, int cutTop, int cutRight, int cutBottom) {
		Bitmap target;
		target = scale(source, scaleX, scaleY);
		// Cuts apply to the already scaled bitmap, so they are in the pixels of the scaled size.
		target = crop(target, cutLeft, cutTop, cutRight, cutBottom);
		return target;
	}

	/**
	 * 
	 * @param source
	 * @param scaleAndCropParams
	 *            - scaled image's size and number of pixels to cut from each
	 *            side (counted after scaling)
	 * @return - scaled and then cropped image
	 */
	public Bitmap scaleAndCrop(Bitmap source, ScaleAndCropParams scaleAndCropParams) {
		Bitmap target;
		// The float fields are truncated toward zero here, so 400.9 becomes 400.
		target = scale(source, (int)scaleAndCropParams.scaleX, (int)scaleAndCropParams.scaleY);
		target = crop(target, (int)scaleAndCropParams.cutLeft, (int)scaleAndCropParams.cutTop,
		        (int)scaleAndCropParams.cutRight, (int)scaleAndCropParams.cutBottom);
		return target;
	}
	
	/**
	 * Performs image cropping and then scaling
	 * 
	 * @param source
	 * @param cutTop
	 * @param cutBottom
	 * @param cutLeft
	 * @param cutRight
	 * @param scaleX
	 *            - scaled image's width
	 * @param scaleY
	 *            - scaled image's height
	 * @return - cropped and then scaled image
	 */
	public Bitmap cropAndScale(Bitmap source, int cutLeft, int cutTop,
			int cutRight, int cutBottom, int scaleX, int scaleY) {

		// Here the cuts are in source pixels, because the crop happens before scaling.
		Bitmap target = crop(source, cutLeft, cutTop, cutRight, cutBottom);
		target = scale(target, scaleX, scaleY);
		return target;
	}
}
