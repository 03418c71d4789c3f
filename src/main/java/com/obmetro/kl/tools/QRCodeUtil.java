/*
 * Turns a string into a QR-code Bitmap of exactly the requested pixel size using the ZXing
 * QRCodeWriter. The short overload fills in UTF-8, error level "H", margin "2" and black-on-white,
 * then delegates to the full overload. The full overload builds the encode hints, asks ZXing for a
 * BitMatrix already sized to width×height, and paints each module into an ARGB_8888 bitmap. It
 * returns null for empty content, a negative size or an encoding failure.
 */
package com.obmetro.kl.tools;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class QRCodeUtil {


    /** 生成二维码 要转换的地址或字符串,可以是中文 */
    @Nullable
    public static Bitmap createQRCodeBitmap(String url, int width, int height) {
        return createQRCodeBitmap(url, width, height, "UTF-8", "H", "2", Color.BLACK, Color.WHITE);
    }

    /**
     * 生成二维码 要转换的地址或字符串,可以是中文
     *
     * @param character_set 编码方式
     * @param error_correction 容错级别
     * @param margin 空白边距
     * @param color_black 字符颜色
     * @param color_white 背景颜色
     */
    @Nullable
    public static Bitmap createQRCodeBitmap(String url, int width, int height,
                                            @Nullable String character_set, @Nullable String error_correction,
                                            @Nullable String margin, @ColorInt int color_black, @ColorInt int color_white) {
        // 字符串内容判空
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // 宽和高>=0
        if (width < 0 || height < 0) {
            return null;
        }
        try {
            // Only non-empty options are added as hints, so passing null or "" for any of them
            // leaves ZXing's own default in place.
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            if (!TextUtils.isEmpty(character_set)) {
                /* 设置字符编码 */
                hints.put(EncodeHintType.CHARACTER_SET, character_set);
            }
            if (!TextUtils.isEmpty(error_correction)) {
                /* 设置二维码容错性 */
                hints.put(EncodeHintType.ERROR_CORRECTION, error_correction);
            }
            if (!TextUtils.isEmpty(margin)) {
                /* 设置空白边距的宽度 */
                hints.put(EncodeHintType.MARGIN, margin);
            }
            // 生成二维矩阵,编码时要指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, width, height, hints);
            // 二维矩阵转为一维像素数组,也就是一直横着排了
            int[] pixels = new int[width * height];
            // Pixels are stored row by row, so cell (x, y) lands at y * width + x; for example
            // x=3, y=2 in a 100-wide image is index 203, which matches the stride of width passed
            // to setPixels below.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = color_black;
                    }
                    else {
                        pixels[y * width + x] = color_white;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        }
        catch (WriterException e) {
            // A WriterException, such as content too long for the chosen error level, is logged
            // and returned as null, the same as the other rejected inputs.
            e.printStackTrace();
            return null;
        }
    }

}
