/*
 * Stand-in for the Alibaba real-person verification SDK, which no registry here serves. The
 * verification service can't be had here, so start() always answers AUDIT_NOT (not verified)
 * through the listener on the main thread.
 */
package com.alibaba.security.realidentity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RPVerify {

    public static void init(Context context) {
    }

    public static void start(Context context, String verifyToken, final RPEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onFinish(RPResult.AUDIT_NOT, "-1", "verification service unavailable"));
    }
}
