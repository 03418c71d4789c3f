/*
 * Stand-in for the PictureSelector 2 picture picker (see PictureSelector): the options of one
 * pick. There is no crop screen: the photo is cut to the aspect ratio around its centre.
 */
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureSelectionModel {

    static PictureSelectionModel last;

    private final Activity activity;
    private boolean compress;
    private int aspectX, aspectY;

    PictureSelectionModel(Activity activity) {
        this.activity = activity;
    }

    public PictureSelectionModel compress(boolean compress) {
        this.compress = compress;
        return this;
    }

    public PictureSelectionModel withAspectRatio(int x, int y) {
        aspectX = x;
        aspectY = y;
        return this;
    }

    /**
     * The flag is ignored here, where the library uses it to let the crop frame be dragged freely;
     * this stub has no crop screen at all.
     */
    public PictureSelectionModel freeStyleCropEnabled(boolean enabled) {
        return this;
    }

    public void forResult(int requestCode) {
        last = this;
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode);
    }

    LocalMedia take(Bitmap photo) {
        int w = photo.getWidth(), h = photo.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            int cw = Math.min(w, h * aspectX / aspectY), ch = Math.min(h, w * aspectY / aspectX);
            photo = Bitmap.createBitmap(photo, (w - cw) / 2, (h - ch) / 2, cw, ch);
        }
        File file = new File(activity.getCacheDir(), "picture_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, compress ? 60 : 100, out);
        } catch (IOException e) {
            return null;
        }
        LocalMedia media = new LocalMedia();
        media.setCompressed(compress);
        if (compress) media.setCompressPath(file.getPath());
        return media;
    }
}
