/*
 * Gathers device identifiers and keeps a marker file on external storage. getUniqueId reads a
 * MediaDrm device-unique-id property, and androidId reads Settings.Secure ANDROID_ID. saveFile2Sd
 * writes Config.device_num to a hidden file under /sdcard/Android, and readFile2Sd later compares
 * that file back against Config.device_num.
 */
package com.obmetro.kl.tools;

import android.content.Context;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Environment;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Arrays;
import java.util.UUID;

/**
 * 获取设备唯一标识ID
 *
 */
public class UniqueDeviceID {
    public UniqueDeviceID(){
    }

    //设备唯一性获取
    public static String getUniqueId() {
        UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
        try {
            MediaDrm wvDrm = new MediaDrm(WIDEVINE_UUID);
           // The raw byte array is formatted by Arrays.toString, so the result is a bracketed,
           // comma-separated list of signed byte values such as "[12, -3, ...]" rather than hex.
           // If the DRM scheme is unsupported, the result is an empty string.
           return Arrays.toString(wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID));

        } catch (UnsupportedSchemeException e) {
            return "";
        }
    }

    public static String androidId(Context context) {
        String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return ANDROID_ID;
    }

    // 在sd卡中保存一个文件
    public static void saveFile2Sd() {
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File("/sdcard/Android/", ".gthy.txt");
            try {
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(Config.device_num.getBytes());
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    // 在sd卡中读取一个文件
    public static Integer readFile2Sd() {
        // Returns 2 when the file's first line equals Config.device_num and 1 when it differs. It
        // returns 3 when storage is not mounted, the file is missing, or reading throws.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File("/sdcard/Android/", ".gthy.txt");
            if (!file.exists()) {
                return 3;
            }

            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String mName = br.readLine();
                br.close();
                if (mName.equals(Config.device_num)){
                    return 2;
                }else{
                    return 1;
                }
            } catch (Exception e) {
                return 3;
            }
        }
        return 3;
    }
}
