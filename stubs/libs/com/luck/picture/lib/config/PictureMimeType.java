/*
 * Stand-in for the PictureSelector 2 picture picker (see PictureSelector): the kinds of media.
 */
package com.luck.picture.lib.config;

public final class PictureMimeType {

    public static int ofImage() {
        return 1;
    }
}
