/*
 * Holds a scaled width and height plus pixels to cut from each side after scaling;
 * ScaleAndCropImage.scaleAndCrop casts each field to int.
 */
package com.ixtanor.talkingpuppies.scaleandcrop;

public class ScaleAndCropParams{
    /**
     * Floats let the task multiply the scale by a size ratio before the cast rounds it.
     */
    public float scaleX;
    public float scaleY;
    public float cutBottom;
    public float cutLeft;
    public float cutRight;
    public float cutTop;
    
    /**
     * The task copies per frame, so zeroCuts and rescaling leave the shared table entry unchanged.
     */
    public ScaleAndCropParams(ScaleAndCropParams s) {
        this.scaleX = s.scaleX;
        this.scaleY = s.scaleY;
        this.cutBottom = s.cutBottom;
        this.cutLeft = s.cutLeft;
        this.cutRight = s.cutRight;
        this.cutTop = s.cutTop;
    }
    
    /**
     * Argument order is left, right, top, bottom, unlike crop's left, top, right, bottom.
     */
    public ScaleAndCropParams(int scaleX, int scaleY, int cutLeft, int cutRight, int cutTop, int cutBottom) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.cutBottom = cutBottom;
        this.cutLeft = cutLeft;
        this.cutRight = cutRight;
        this.cutTop = cutTop;
    }
    
    public void zeroCuts() {
        this.cutBottom = 0;
        this.cutLeft = 0;
        this.cutRight = 0;
        this.cutTop = 0;
    }

    @Override
    public String toString() {
        return "[ W: "+scaleX+" H: "+scaleY+" L: "+cutLeft+" R: "+cutRight+" T: "+cutTop+" B: "+cutBottom+" ]";
    }
}
