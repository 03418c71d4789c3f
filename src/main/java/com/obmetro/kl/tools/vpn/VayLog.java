package com.obmetro.kl.tools.vpn;

import android.util.Log;

/*
 * @Description: log日志
 */
public class VayLog {
    /**
     * @Description: 默认TAG
     */
    private static final String DEFAULT_TAG = "VayLog";
    /**
     * @Description: 调试模式, 默认关闭
     */
    private static boolean LOGGABLE;

    /**
     * @Description: 输出不带TAG的Debug日志
     * @param msg 消息
     */
    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    /**
     * @Description: 输出带Tag的Debug日志
     * @param tag TAG
     * @param msg 消息
     */
    public static void d(String tag, String msg) {
        if (LOGGABLE) {
            // The "" + concatenation turns a null msg into the text "null", since Log rejects a
            // null message.
            Log.d(tag, "" + msg);
        }
    }

    /**
     * @Description: 输出不带Tag的Warn日志
     * @param msg 消息
     */
    public static void w(String msg) {
        w(DEFAULT_TAG, msg);
    }

    /**
     * @Description: 输出带Tag的Warn日志
     * @param tag TAG
     * @param msg 消息
     */
    public static void w(String tag, String msg) {
        if (LOGGABLE) {
            Log.w(tag, "" + msg);
        }
    }

    /**
     * @Description: 输出不带Tag的Error日志
     * @param msg 消息
     */
    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    /**
     * @Description: 输出带Tag的Error日志
     * @param tag TAG
     * @param msg 消息
     */
    public static void e(String tag, String msg) {
        // Passing a null Throwable logs the message with no stack trace.
        e(tag, msg, null);
    }

    /**
     * @Description: 输出带Tag的Error日志, 打印异常堆栈
     * @param tag tag
     * @param msg message
     * @param tr exception
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (LOGGABLE) {
            Log.e(tag, "" + msg, tr);
        }
    }

    /**
     * @Description: 输出不带Tag的Info日志
     * @param msg 消息
     */
    public static void i(String msg) {
        i(DEFAULT_TAG, "" + msg);
    }

    /**
     * @Description: 输出带Tag的Info日志
     * @param tag TAG
     * @param msg 消息
     */
    public static void i(String tag, String msg) {
        if (LOGGABLE) {
            Log.i(tag, "" + msg);
        }
    }

    /**
     * @Description: 输出不带Tag的Verbose日志
     * @param msg 消息
     */
    public static void v(String msg) {
        v(DEFAULT_TAG, "" + msg);
    }

    /**
     * @Description: 输出带Tag的Verbose日志
     * @param tag TAG
     * @param msg 消息
     */
    public static void v(String tag, String msg) {
        if (LOGGABLE) {
            Log.v(tag, "" + msg);
        }
    }
}
