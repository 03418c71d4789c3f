/*
 * Stand-in for the UpdateAppUtils 2 library, which no registry here serves: update() (callable
 * from any thread) shows an update dialog on the main thread; its update button downloads apkUrl
 * with OkHttp into the app's external files dir (or cache dir) as apkSaveName, reporting to the
 * download listener on the main thread. There is no install step.
 */
package update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import listener.Md5CheckResultListener;
import listener.UpdateDownloadListener;
import model.UiConfig;
import model.UpdateConfig;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class UpdateAppUtils {

    private static final UpdateAppUtils INSTANCE = new UpdateAppUtils();

    private Context context;
    private String apkUrl;
    private String updateTitle;
    private String updateContent;
    private UpdateConfig updateConfig = new UpdateConfig();
    private UpdateDownloadListener downloadListener;

    public static void init(Context context) {
        INSTANCE.context = context;
    }

    public static UpdateAppUtils getInstance() {
        return INSTANCE;
    }

    public UpdateAppUtils apkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
        return this;
    }

    public UpdateAppUtils updateTitle(String title) {
        updateTitle = title;
        return this;
    }

    public UpdateAppUtils updateContent(String content) {
        updateContent = content;
        return this;
    }

    public UpdateAppUtils uiConfig(UiConfig uiConfig) {
        return this;
    }

    public UpdateAppUtils updateConfig(UpdateConfig config) {
        updateConfig = config;
        return this;
    }

    public UpdateAppUtils setMd5CheckResultListener(Md5CheckResultListener listener) {
        return this;
    }

    public UpdateAppUtils setUpdateDownloadListener(UpdateDownloadListener listener) {
        downloadListener = listener;
        return this;
    }

    public void update() {
        final Context ctx = context;
        final String url = apkUrl;
        final String name = updateConfig.getApkSaveName() != null ? updateConfig.getApkSaveName() : "update.apk";
        final boolean force = updateConfig.isForce();
        final UpdateDownloadListener listener = downloadListener;
        final String title = updateTitle;
        final String content = updateContent;
        if (ctx == null || url == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) return;
            // With force set, the dialog cannot be cancelled and has no cancel button. Its update
            // button still closes it, as any AlertDialog button does, and the download then runs
            // behind the app, unlike UpdateAppUtils, whose forced update screen stays up while
            // downloading.
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                    .setTitle(title)
                    .setMessage(content)
                    .setCancelable(!force)
                    .setPositiveButton(android.R.string.ok, (d, w) -> download(ctx, url, name, listener));
            if (!force) builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        });
    }

    private static void download(Context ctx, String url, String name, final UpdateDownloadListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        File dir = ctx.getExternalFilesDir(null);
        final File file = new File(dir != null ? dir : ctx.getCacheDir(), name);
        if (listener != null) listener.onStart();
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            if (listener != null) listener.onError(e);
            return;
        }
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listener != null) main.post(() -> listener.onError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) throw new IOException("HTTP " + response.code());
                    long total = body.contentLength();
                    long done = 0;
                    int lastPercent = -1;
                    byte[] buf = new byte[8192];
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            done += n;
                            final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                            if (percent != lastPercent && listener != null) {
                                lastPercent = percent;
                                main.post(() -> listener.onDownload(percent));
                            }
                        }
                    }
                    if (listener != null) main.post(listener::onFinish);
                } catch (IOException e) {
                    file.delete();
                    if (listener != null) main.post(() -> listener.onError(e));
                }
            }
        });
    }
}
