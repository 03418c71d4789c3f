/*
 * Stand-in for the PictureSelector 2 picture picker. Central serves only 2.7.x, whose forResult
 * demands an image engine this app never sets and whose camera screens need libraries too new for
 * this build. The camera here is the phone's own (ACTION_IMAGE_CAPTURE); its photo comes back
 * cropped and compressed as PictureSelectionModel was asked.
 */
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

public final class PictureSelector {

    private final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    public PictureSelectionModel openCamera(int mimeType) {
        return new PictureSelectionModel(activity);
    }

    /** The photo of the camera's answer ("data"), as the last forResult asked; empty when there is none. */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<>();
        Bitmap photo = data == null ? null : (Bitmap) data.getParcelableExtra("data");
        LocalMedia media = photo == null || PictureSelectionModel.last == null ? null : PictureSelectionModel.last.take(photo);
        if (media != null) result.add(media);
        return result;
    }
}
