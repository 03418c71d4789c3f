/*
 * Shows swipeable invitation posters, each a bundled poster image with a QR code of the invite URL
 * drawn onto it, and lets the user copy the invitation link or save the shown poster as a PNG.
 * onCreate starts a worker thread that decodes the four drawables and builds the QR-stamped
 * bitmaps into bannerimagelist. Only after that does the thread post makebitmap to the UI thread,
 * which binds the list to the Banner and wires the copy and save buttons. QR generation and
 * copying both read the static HomeFragment.sharemodel, which popinit refreshes.
 */
package com.obmetro.kl.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obmetro.kl.R;
import com.obmetro.kl.activity.fragment.HomeFragment;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.model.ShareModel;
import com.obmetro.kl.tools.DialogUtils;
import com.obmetro.kl.tools.Help;
import com.obmetro.kl.tools.OnMultiClickListener;
import com.obmetro.kl.tools.QRCodeUtil;
import com.obmetro.kl.tools.ShowToast;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerImageAdapter;
import com.youth.banner.holder.BannerImageHolder;
import com.youth.banner.transformer.RotateUpPageTransformer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PosterActivity extends BaseActivity {

    private RelativeLayout button_return;
    private Button chongzhi;
    private Button buyCode;
    private EditText kami;
    private DialogUtils loading;

    /**
     * Drawable ids of the posters, filled by the worker thread in onCreate; their order sets the
     * order of bannerimagelist.
     */
    List<Integer> bannerimage = new ArrayList<>();
    /**
     * Finished posters, one per entry of bannerimage at the same index. The list is written only
     * by the worker thread and read by the adapter and the save button, both set up in makebitmap
     * after the thread posts back.
     */
    List<Bitmap> bannerimagelist = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poster);
        getSupportActionBar().hide();

        init();
        event();

        // Build the poster images with the invite QR code off the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap qrBitmap;

                bannerimage.add(R.drawable.poster1);
                bannerimage.add(R.drawable.poster2);
                bannerimage.add(R.drawable.poster3);
                bannerimage.add(R.drawable.poster4);

                for (int i=0;i<bannerimage.size();i++) {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), bannerimage.get(i));
                    // The QR code is square, 35% of the poster width truncated to int, so a
                    // 700-pixel-wide poster gets a 245 by 245 code. It encodes whatever
                    // HomeFragment.sharemodel holds when this pass runs, and that must be non-null
                    // here.
                    qrBitmap = QRCodeUtil.createQRCodeBitmap(HomeFragment.sharemodel.getInviteUrl(), new Double(bitmap.getWidth()*0.35).intValue(), new Double(bitmap.getWidth()*0.35).intValue());
                    bannerimagelist.add(buildSharePng(bitmap, qrBitmap));

                }

                // Posted only after all four posters are built, so makebitmap binds a complete
                // list; the Banner must be touched on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        makebitmap();
                    }
                });

            }
        }).start();

        // Runs alongside poster building; on success it only swaps the shared static model for
        // later reads such as copying.
        popinit();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    private void init() {
        button_return = findViewById(R.id.button_return);
    }

    private void event() {
        button_return.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                finish();
            }
        });

    }


    /**
     * The copy and save listeners are attached here rather than in event(), so neither button
     * responds before the posters exist.
     */
    public void makebitmap() {

        Button copy = findViewById(R.id.copy);
        Button save = findViewById(R.id.save);

        Banner banner = findViewById(R.id.banner);
        banner.setBannerGalleryEffect(22, 20);
        banner.addPageTransformer(new RotateUpPageTransformer()).isAutoLoop(false);
        banner.setAdapter(new BannerImageAdapter<Bitmap>(bannerimagelist) {
            @Override
            public void onBindView(BannerImageHolder holder, Bitmap data, int position, int size) {
                holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.imageView.setImageBitmap(data);
            }
        });

        copy.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                ClipboardManager myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData myClip;
                String text = HomeFragment.sharemodel.getInvitation();
                // The invitation text is stored as a raw URI clip under the label "Label";
                // Uri.parse does not validate, so the text is placed as-is.
                myClip = ClipData.newRawUri("Label", Uri.parse(text));
                myClipboard.setPrimaryClip(myClip);
                tipMsg(getString(R.string.Link_copied));
            }
        });

        save.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                if (Help.isNotFastClick()) {
                    // The banner's current item, less one, picks the bitmap; save then encodes and
                    // writes it off the UI thread.
                    save(bannerimagelist.get(banner.getCurrentItem() - 1));
                }
            }
        });

    }


    /**
     * Draws qrCode over a copy of poster. Both offsets scale with poster's width, so the QR
     * position stays proportional only for posters of the same aspect ratio.
     */
    public Bitmap buildSharePng(Bitmap poster, Bitmap qrCode) {
        // Same size and pixel config as the poster, so the copy holds it pixel for pixel and
        // neither input bitmap is drawn into.
        Bitmap result = Bitmap.createBitmap(poster.getWidth(), poster.getHeight(), poster.getConfig());
        Canvas canvas = new Canvas(result);

        canvas.drawBitmap(poster, new Matrix(), null);
        // Offsets are 23/70 and 15/14 of the width. For a 700-pixel poster the code's corner lands
        // at about (230, 750), so a 245-pixel code reaches about y 995, and the poster must be
        // that tall. intValue truncates, so a product like 229.9999 becomes 229.
        canvas.drawBitmap(qrCode, new Double(poster.getWidth()*0.32857142857142857).intValue(), new Double(poster.getWidth()*1.0714285714285714).intValue(), null);

        return result;
    }

    /**
     * The toast appears once the file is written; a failed write prints its stack trace and says so.
     */
    private void save(final Bitmap bitmap) {

        new Thread(new Runnable() {
            @Override
            public void run() {


                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless and Android ignores the quality value for it; the whole image is
                // encoded into memory before any file is opened.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);//Quality compression method, where 100 represents the maximum quality compression (the compressed file will be put into baos)
                byte[] bytes = baos.toByteArray();//Here is the compressed image stored in the baos
                File sdCardDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/picture");
                // mkdir runs whenever the path is not a regular file and returns false if the
                // directory already exists. Its result is unchecked, so a failure shows up later
                // as FileNotFoundException.
                if (!sdCardDir.isFile()) {
                    sdCardDir.mkdir();
                }
                // Five random digits give 100000 possible names; a repeated name reuses the path,
                // and FileOutputStream then replaces that file.
                File outputImage = new File(sdCardDir, makeCheckCode() + ".png");
                try (FileOutputStream outputStream = new FileOutputStream(outputImage)) {
                    outputStream.write(bytes, 0, bytes.length);
                    outputStream.flush();
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(outputImage);
                    intent.setData(uri);
                    sendBroadcast(intent);//The system album is notified that a picture has been inserted.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    // Toasts must be shown from the UI thread, hence runOnUiThread from this
                    // worker.
                    runOnUiThread(() -> tipMsg(getString(R.string.picture_has_been_saved)));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> tipMsg(getString(R.string.save_failed)));
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> tipMsg(getString(R.string.save_failed)));
                }
            }
        }).start();
    }


    /**
     * Each of the five digits is (int)(Math.random() * 10), which stays in 0 to 9 because
     * Math.random() is below 1; for example 0.73 gives 7. Leading zeros are kept, as in "04719".
     */
    public String makeCheckCode() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 5; i++) {
            int random = (int) (Math.random() * 10);
            sb.append("" + random);
        }

        return sb.toString();
    }


    public void showLoading() {
        loading.setText(getString(R.string.Loading));
        loading.show();
    }

    public void tipMsg(String msg) {
        ShowToast.ShowShorttoast(this, msg);
    }

    public void hideLoading() {
        loading.dismiss();
    }


    void popinit() {
        // Success replaces the static HomeFragment.sharemodel used for QR codes and copying;
        // failure leaves the current model and shows nothing.
        new ShareModel().inviteInfo(new OnNewResponseListener<ShareModel>() {
            @Override
            public void OnSuccessCallback(ShareModel response) {
                HomeFragment.sharemodel = response;

            }

            @Override
            public void OnFaildeCallback() {

            }
        });
    }
}
