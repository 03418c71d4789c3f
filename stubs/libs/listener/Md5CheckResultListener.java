/*
 * Stand-in for the UpdateAppUtils 2 library, which no registry here serves: the listener for the
 * MD5 check of a downloaded APK. This stand-in does no MD5 check, so it is never called.
 */
package listener;

public interface Md5CheckResultListener {

    void onResult(boolean result);
}
