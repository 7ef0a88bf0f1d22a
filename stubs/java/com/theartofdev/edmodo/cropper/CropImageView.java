/* Stand-in for the image cropper library (not served): only the members the app calls. */
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    /** When the crop screen shows its guide lines. */
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
