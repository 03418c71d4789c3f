/*
 * Stand-in for the PictureSelector 2 picture picker (see PictureSelector): one picked picture.
 */
package com.luck.picture.lib.entity;

public class LocalMedia {

    private String compressPath;
    private boolean compressed;

    public String getCompressPath() {
        return compressPath;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }
}
