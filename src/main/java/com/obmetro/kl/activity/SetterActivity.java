/*
 * Drives the settings screen: it shows the app version and, for non-tourist users, the email and a
 * round avatar from MainActivity.getUserInfoModel, and routes each row to another screen, a
 * confirm dialog or the avatar popup. A new avatar can come by two paths: a gallery pick goes
 * through the system crop activity and the crop output file, while a camera shot uses
 * PictureSelector's compressed file. Both paths end in Uploader, which shows the loading dialog,
 * uploads the file and, on success, updates the image view and the shared user model. Logout and
 * account deletion share the same teardown: TouristModel.logout, token "1" stored in the "user"
 * preferences, LoginActivity opened, com.vpn.close broadcast, then finish.
 */
package com.obmetro.kl.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.lzy.okgo.model.Response;
import com.obmetro.kl.R;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.model.JsonCallback;
import com.obmetro.kl.model.TouristModel;
import com.obmetro.kl.model.UploaderModel;
import com.obmetro.kl.tools.Config;
import com.obmetro.kl.tools.DialogUtils;
import com.obmetro.kl.tools.KLGo;
import com.obmetro.kl.tools.OnMultiClickListener;
import com.obmetro.kl.tools.ShowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SetterActivity extends BaseActivity {
    //照相
    protected static Uri tempUri;
    /**
     * Request codes passed to startActivityForResult and forResult and matched in
     * onActivityResult; each value must stay distinct.
     */
    protected static final int CHOOSE_PICTURE = 0;
    protected static final int TAKE_PICTURE = 1;
    private static final int CROP_SMALL_PICTURE = 2;
    /**
     * File URI at the external storage root that the crop intent writes its output to.
     * setImageToView uploads the file at this path.
     */
    protected static Uri smalluri;
    private RelativeLayout head, update, privacyAgreement,button_return,exit,password,userAgreement,write_off;
    private ImageView imagehead;
    private DialogUtils loading;
    private PopupWindow pop;
    private static final String TAG = "SetterActivity";
    private TextView email,version;
    File tempFile;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        getSupportActionBar().hide();
        // init comes first because event and initview both use the views it finds.
        init();
        event();
        initview();
    }

    private void init() {
        version = findViewById(R.id.version);
        // Config.version is shown with a "V" prefix.
        version.setText("V"+ Config.version);
        email = (TextView) findViewById(R.id.email_text);
        head = (RelativeLayout) findViewById(R.id.head);
        imagehead = (ImageView) findViewById(R.id.imagehead);
        button_return = findViewById(R.id.button_return);
        update = (RelativeLayout) findViewById(R.id.update);
        privacyAgreement = findViewById(R.id.privacyAgreement);
        exit = findViewById(R.id.exit);
        loading = new DialogUtils(SetterActivity.this, R.style.CustomDialog);
        password = findViewById(R.id.password);
        userAgreement = findViewById(R.id.userAgreement);
        write_off = findViewById(R.id.write_off);
    }

    public void initview() {
        // The email and avatar are filled in only when user info is loaded and getTourist() is not
        // 1. Otherwise the layout defaults stay.
        if (MainActivity.getUserInfoModel != null) {
            if (MainActivity.getUserInfoModel.getTourist() != 1){
                email.setText(MainActivity.getUserInfoModel.getEmail());
                // The avatar path from the model is joined onto Config.url, and CircleCrop draws
                // the image round.
                Glide.with(this).load(Config.url + MainActivity.getUserInfoModel.getHeadimg())
                        .apply(RequestOptions.bitmapTransform(new CircleCrop())).into(imagehead);
            }
        }
    }


    private void event() {
        button_return.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                finish();
            }
        });

        userAgreement.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                Intent i = new Intent();
                i.setClass(SetterActivity.this, WebViewActivity.class);
                // Both agreement rows open WebViewActivity with a page under Config.url and a
                // title, passed as the extras "url" and "title".
                i.putExtra("url", Config.url + "/wap/tos.html");
                i.putExtra("title", getString(R.string.User_and_Privacy_Agreement_));
                startActivity(i);
            }
        });

        privacyAgreement.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                Intent i = new Intent();
                i.setClass(SetterActivity.this, WebViewActivity.class);
                i.putExtra("url", Config.url + "/wap/privacy.html");
                i.putExtra("title", getString(R.string.Privacy_Agreement_));
                startActivity(i);
            }
        });

        password.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                Intent intent =new Intent(SetterActivity.this,ChangePassWordActivity.class);
                startActivity(intent);
            }
        });

        // The exit and write-off rows use plain click listeners and only show a confirm dialog.
        // The real work runs from each dialog's positive button.
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });

        write_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWriteOffDialog();
            }
        });




        head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPop();
            }
        });
        update.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent=new Intent(SetterActivity.this,VersionActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Builds a bottom popup with album, camera and cancel options. The window is dimmed to alpha
     * 0.5 while it shows, and the dismiss listener restores 1.0, so every way of closing it undims
     * the screen: an option tap, an outside touch or back.
     */
    private void showPop() {
        View view = View.inflate(this, R.layout.layout_bottom_dialog, null);
        TextView tv_album = view.findViewById(R.id.tv_album);
        TextView tv_camera = view.findViewById(R.id.tv_camera);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside touch together with focusable lets a tap outside the popup or the back key
        // dismiss it.
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        //变成半透明
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.5f;
        getWindow().setAttributes(lp);
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });
        //设置显示动画
        pop.setAnimationStyle(R.style.main_menu_photo_anim);
        pop.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        //添加事件
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_album:
                        // On API 23 and up, the storage permission is requested if it is missing.
                        // The request does not block: the picker below starts in the same tap, and
                        // the outcome is only reported in onRequestPermissionsResult.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String[] mPermissionList = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            if (ContextCompat.checkSelfPermission(SetterActivity.this, mPermissionList[0])
                                    != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        1);
                            }
                        }
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        // 如果朋友们要限制上传到服务器的图片类型时可以直接写如："image/jpeg 、 image/png等的类型"
                        // 所有类型则写 "image/*"
                        intent.setType("image/*");
                        // The pick comes back as CHOOSE_PICTURE and is passed on to cropping.
                        startActivityForResult(intent, CHOOSE_PICTURE);
                        break;
                    case R.id.tv_camera:
                        String[] mPermissionList1 = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(SetterActivity.this,
                                    mPermissionList1[0]) != PackageManager.PERMISSION_GRANTED){
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        1);
                            }
                        }
                        // The camera path skips the system crop. PictureSelector takes the photo
                        // with a 1:1 crop ratio, free-style cropping and compression, then returns
                        // under TAKE_PICTURE.
                        PictureSelector.create(SetterActivity.this)
                                .openCamera(PictureMimeType.ofImage())
                                .compress(true)
                                .withAspectRatio(1, 1)
                                .freeStyleCropEnabled(true)
                                .forResult(TAKE_PICTURE);
                        break;
                }
                // Every option, cancel included, closes the popup, and the dismiss listener then
                // restores the window alpha.
                closePopupWindow();
            }
        };
        tv_album.setOnClickListener(listener);
        tv_camera.setOnClickListener(listener);
        tv_cancel.setOnClickListener(listener);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK are ignored for all three request codes.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CHOOSE_PICTURE:
                    startPhotoZoom(data.getData());
                    break;
                case TAKE_PICTURE:
                    // Only the first item is used, and it is uploaded from its compressed path
                    // only when it is marked as compressed; otherwise nothing is sent.
                    List<LocalMedia> result = PictureSelector.obtainMultipleResult(data);
                    if (result.get(0).isCompressed()) {
                        File file = new File(result.get(0).getCompressPath());
                        List<File> f = new ArrayList<File>();
                        f.add(file);
                        Uploader(f);
                    }
                    break;
                case CROP_SMALL_PICTURE:
                    try {
                        // Decodes the image behind tempUri. The bitmap is only checked for null in
                        // setImageToView, which uploads the file at smalluri.
                        InputStream in = getContentResolver().openInputStream(tempUri);
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        setImageToView(bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    //处理头像的裁剪
    protected void startPhotoZoom(Uri uri) {
        // Saves the URI in tempUri and launches the system crop action with a 1:1 aspect and a
        // 150x150 output, written as JPEG to image.jpg at the external storage root. The result
        // returns as CROP_SMALL_PICTURE. A null uri is only logged, and the intent is still sent.
        Log.i(TAG, "uri: " + uri);
        if (uri == null) {
            Log.i("tag", "The uri is not exist.");
        }
        tempUri = uri;
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        //下面这个crop = true是设置在开启的Intent中设置显示的view可以剪切
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        //outputX outputY 是剪切图片的宽高
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        //剪切后的数据在设定的uri中保存
        smalluri = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/image.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, smalluri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        Log.i(TAG, "startPhotoZoom: " + smalluri);
        startActivityForResult(intent, CROP_SMALL_PICTURE);

    }

    //上传裁剪后的头像
    protected void setImageToView(Bitmap mBitmap) {
        // A null bitmap means nothing was decoded, so the upload is skipped.
        if (mBitmap != null) {
            File file = new File(smalluri.getPath());
            List<File> f = new ArrayList<>();
            f.add(file);
            Uploader(f);
        }
    }

    // 判断是否获取到了权限，用户在有些版本或手机上可能点了禁止
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the one both picker options use. A denial, an empty grant array or any
        // other request code shows the storage-permission toast.
        if (requestCode != 1 || grantResults.length == 0
                || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getString(R.string.Storage_permission), Toast.LENGTH_SHORT).show();
        }
    }

    public void closePopupWindow() {
        // Clearing pop after dismissing lets showPop build a fresh popup next time and turns
        // repeat calls into no-ops.
        if (pop != null && pop.isShowing()) {
            pop.dismiss();
            pop = null;
        }
    }

    //上传头像
    public void Uploader(List<File> f) {
        // The loading dialog opens before the request, and both callbacks close it.
        showLoading();
        final UploaderModel uploaderModel = new UploaderModel();
        uploaderModel.Uploader(f, new OnNewResponseListener() {
            @Override
            public void OnSuccessCallback(Object result) {
                // result is used as the new image URL. It is shown in the round avatar view and
                // then stored as headimg on MainActivity.getUserInfoModel, relative to Config.url
                // as the server's headimg is.
                Glide.with(SetterActivity.this).load(result.toString()).apply(RequestOptions.bitmapTransform(new CircleCrop()))
                        .into(imagehead);
                tipMsg(getString(R.string.modify_successfully));
                MainActivity.getUserInfoModel.setHeadimg(result.toString().replace(Config.url, ""));
                hideLoading();
            }

            @Override
            public void OnFaildeCallback() {
                tipMsg(getString(R.string.modify_failed));
                hideLoading();
            }
        });
    }

    public void showLoading() {
        // The dialog text is reset to the loading string each time before it is shown.
        loading.setText(getString(R.string.Loading));
        loading.show();
    }


    public void tipMsg(String msg) {
        ShowToast.ShowShorttoast(this, msg);
    }

    public void hideLoading() {
        loading.dismiss();
    }
    public void showDialog() {
        Dialog dialog = new android.app.AlertDialog.Builder(SetterActivity.this)
                .setTitle(getString(R.string.Reminder))
                .setMessage(getString(R.string.log_out))
                .setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        TouristModel touristModel = new TouristModel();
                        touristModel.logout(SetterActivity.this);

                        // Token "1" is written both to the in-memory StartPageActivity.token and
                        // to the "user" preferences. commit writes synchronously, before
                        // LoginActivity is started.
                        StartPageActivity.token = "1";
                        SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("token", StartPageActivity.token);
                        editor.commit();
                        Intent intent = new Intent(SetterActivity.this, LoginActivity.class);
                        // LoginActivity receives "page" set to "RegisterActivity" as an extra.
                        intent.putExtra("page", "RegisterActivity");
                        startActivity(intent);
                        // Broadcasts com.vpn.close to whatever receivers are listening, then
                        // closes this screen.
                        sendBroadcast(new Intent("com.vpn.close"));
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        // Touches outside the dialog cannot cancel it, so only its two buttons close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void showWriteOffDialog() {
        Dialog dialog = new android.app.AlertDialog.Builder(SetterActivity.this)
                .setTitle(getString(R.string.Reminder))
                .setMessage(getString(R.string.write_off_))
                .setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Deletion starts only after the user confirms; the dialog closes first
                        // and then the request is sent.
                        writeoff(SetterActivity.this);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void writeoff(Activity activity){
        // POSTs to /api/deleteUser under Config.url with no extra parameters. On success it runs
        // the same logout steps as showDialog.
        String URL= Config.url + "/api/deleteUser";
        new KLGo().post(activity, URL, new JsonCallback() {
            @Override
            public void onSuccess(Response<JSON> response) {
                TouristModel touristModel = new TouristModel();
                touristModel.logout(SetterActivity.this);
                StartPageActivity.token = "1";
                SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("token", StartPageActivity.token);
                editor.commit();
                Intent intent = new Intent(SetterActivity.this, LoginActivity.class);
                intent.putExtra("page", "RegisterActivity");
                startActivity(intent);
                sendBroadcast(new Intent("com.vpn.close"));
                finish();
            }

            @Override
            public void onError(Response<JSON> response) {
                // On error only the JsonCallback default handling runs; the user stays signed in
                // and remains on this screen.
                super.onError(response);
            }
        });
    }
}
