/*
 * downloadAPK starts one thread per call that streams the response into fileName and then records
 * the ad as ready in the UploadAdInfoModel table. Every download shares one lazily created
 * OkHttpClient. Nothing reports back to the caller; the table row is the only result.
 */
package com.obmetro.kl.tools;

import android.content.Context;

import com.obmetro.kl.model.UploadAdInfoModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads an ad file into the external cache dir on a background thread. Only a complete
 * download marks the ad as ready (UploadAdInfoModel ok = 1); a failed one leaves no file behind.
 */
public class DownloadUtils {

    private static OkHttpClient client;
    private Context context;

    public DownloadUtils(Context context) {
        // The application context is preferred so the download thread holds no activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void downloadAPK(final String url, final String fileName, final int adId) {
        final File dir = context.getExternalCacheDir();
        // Without external cache storage the call returns at once, starting no thread and touching
        // no row.
        if (dir == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A file of the same name is overwritten.
                File file = new File(dir, fileName);
                boolean done = false;
                try {
                    Response response = getClient().newCall(new Request.Builder().url(url).build()).execute();
                    try {
                        // A non-2xx reply or a missing body writes nothing and leaves done false.
                        if (response.isSuccessful() && response.body() != null) {
                            InputStream in = response.body().byteStream();
                            OutputStream out = new FileOutputStream(file);
                            try {
                                byte[] buf = new byte[8192];
                                int n;
                                while ((n = in.read(buf)) != -1) {
                                    out.write(buf, 0, n);
                                }
                            } finally {
                                out.close();
                            }
                            done = true;
                        }
                    } finally {
                        // Closed whether or not the body was read.
                        response.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any failure, an exception mid-write included, deletes the partial file and
                // leaves the table untouched.
                if (!done) {
                    file.delete();
                    return;
                }
                // Keeps the ad's counters when its row already exists; saving replaces the row
                // with the same ad id.
                List<UploadAdInfoModel> rows = UploadAdInfoModel.find(UploadAdInfoModel.class, "it = ?", String.valueOf(adId));
                // Exactly one row keeps its pop, finish, click and close counters with ok set to
                // 1; zero or several rows give a fresh row holding only the ad id and ok 1.
                if (rows.size() == 1) {
                    UploadAdInfoModel row = rows.get(0);
                    new UploadAdInfoModel(adId, row.getPop(), row.getFinish(), row.getClick(), row.getClose(), 1).save();
                } else {
                    new UploadAdInfoModel(adId, 1).save();
                }
            }
        }).start();
    }

    /**
     * synchronized so concurrent download threads create and share a single client.
     */
    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
