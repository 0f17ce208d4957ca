/*
 * Callbacks a ScaleAndCropTask context implements to receive progress, errors and completion.
 */
package com.ixtanor.talkingpuppies.scaleandcrop;

public interface ScaleAndCropTaskInterface {

    public void scaleAndCropError(String message);
    public void scaleAndCropProgress(Integer integer);
    public void scaleAndCropFinished(Boolean finished);
}
