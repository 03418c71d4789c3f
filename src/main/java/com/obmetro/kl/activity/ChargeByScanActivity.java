/*
 * Shows an image whose location arrives in the "scan" intent extra, and lets the user store what
 * the view displays as a PNG on external storage. Glide fills the ImageView when the screen is
 * built. The save button then reads the view's drawing cache, compresses it, writes it into a
 * "picture" folder under a random five-digit name, asks the media scanner to index the file and
 * reports the outcome in a toast.
 */
package com.obmetro.kl.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.obmetro.kl.R;
import com.obmetro.kl.tools.DialogUtils;
import com.obmetro.kl.tools.OnMultiClickListener;
import com.obmetro.kl.tools.ShowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ChargeByScanActivity extends BaseActivity {
    private ImageView scan;
    private Button save;
    private RelativeLayout button_return;
    private DialogUtils loading;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_scan);
        getSupportActionBar().hide();

        this.init();
        this.event();
    }

    private void init() {
        this.button_return = (RelativeLayout) this.findViewById(R.id.button_return);
        this.save = (Button) this.findViewById(R.id.save);
        this.loading = new DialogUtils(this, R.style.CustomDialog);
        this.scan = (ImageView) this.findViewById(R.id.scan);
        // Glide loads asynchronously, so a save pressed before the image arrives captures whatever
        // the view shows at that moment.
        Glide.with(this).load(this.getIntent().getStringExtra("scan")).into(this.scan);
    }

    private void event() {
        this.button_return.setOnClickListener(new OnMultiClickListener() {
            public void onMultiClick(View view) {
                ChargeByScanActivity.this.finish();
            }
        });
        this.save.setOnClickListener(new OnMultiClickListener() {
            public void onMultiClick(View view) {
                ChargeByScanActivity.this.save();
            }
        });
    }

    public void showLoading() {
        this.loading.setText(this.getString(R.string.Loading));
        this.loading.show();
    }

    public void tipMsg(String msg) {
        ShowToast.ShowShorttoast(this, msg);
    }

    public void hideLoading() {
        this.loading.dismiss();
    }

    private void save() {
        //得到bitmap
        this.scan.buildDrawingCache();
        // The cached bitmap has the view's on-screen size, not the resolution of the source image.
        Bitmap bmp = this.scan.getDrawingCache();
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bao);
        byte[] buffer = bao.toByteArray();
        //新建文件夹，加入SD卡
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/picture";
        File file = new File(path);
        if (!file.isFile()) {
            file.mkdir();
        }
        //生成文件对象
        File imgFile = new File(file, "" + this.makeCheckCode() + ".png");
        // try-with-resources closes the stream on success and on each failure path.
        try (FileOutputStream fileOutputStream = new FileOutputStream(imgFile)) {
            //保存文件
            fileOutputStream.write(buffer, 0, buffer.length);
            fileOutputStream.flush();

            //扫描文件，形成索引
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(imgFile);
            intent.setData(uri);
            this.sendBroadcast(intent);

            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            this.sendBroadcast(mediaScanIntent);
            this.tipMsg(this.getString(R.string.save_successfully));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            this.tipMsg(this.getString(R.string.save_failed));
        } catch (IOException e) {
            e.printStackTrace();
            this.tipMsg(this.getString(R.string.save_failed));
        }
    }

    /**
     * Builds five random decimal digits, each from Math.random() times 10 truncated to 0-9.
     * Leading zeros stay because the digits are appended as text.
     */
    public String makeCheckCode() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 5; i++) {
            sb.append((int) (Math.random() * 10));
        }
        return sb.toString();
    }
}
