/*
 * Stand-in for the UpdateAppUtils 2 library, which no registry here serves: download progress of
 * the update APK, reported on the main thread.
 */
package listener;

public interface UpdateDownloadListener {

    void onStart();

    void onDownload(int progress);

    void onFinish();

    void onError(Throwable exception);
}
