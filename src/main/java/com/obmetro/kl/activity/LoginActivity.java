/*
 * Shows the sign-in screen and passes checked input to a LoginController, which receives this
 * activity as its LoginViewInter and calls back into it for the entered values, the loading
 * dialog, toast messages and navigation. onCreate builds the views and listeners first and then
 * creates the controller and the loading dialog, so both exist before any tap can reach them. On a
 * Vivo build it may first show a privacy dialog whose refusal ends the process.
 */
package com.obmetro.kl.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obmetro.kl.R;
import com.obmetro.kl.controller.LoginController;
import com.obmetro.kl.inter.LoginViewInter;
import com.obmetro.kl.tools.Config;
import com.obmetro.kl.tools.DialogUtils;
import com.obmetro.kl.tools.Help;
import com.obmetro.kl.tools.OnMultiClickListener;
import com.obmetro.kl.tools.ShowToast;

public class LoginActivity extends BaseActivity implements LoginViewInter {
    private DialogUtils loading;
    private static final String TAG = "phone";
    private LoginController loginController;

    private LinearLayout button_return;
    private TextView Contact_us,forgetPassword,register;
    private EditText phoneNumberTextView, codeTextView;
    CountDownTimer timer;
    private LinearLayout r1, r2;
    Button loginBtnone;

    /**
     * Static handle to the latest instance, assigned in initView and replaced each time this
     * activity is created again.
     */
    public static LoginActivity loginActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_index);
        getSupportActionBar().hide();
        initView();
        event();
        loginController = new LoginController(this, this);
        loading = new DialogUtils(LoginActivity.this, R.style.CustomDialog);
    }

    private void initView() {
        loginActivity = this;
        Contact_us = findViewById(R.id.Contact_us);
        r1 =  findViewById(R.id.r1);
        r2 =  findViewById(R.id.r2);
        phoneNumberTextView = findViewById(R.id.email2);
        loginBtnone =  findViewById(R.id.denglu);
        codeTextView = findViewById(R.id.mima);
        register = findViewById(R.id.register);
        forgetPassword = findViewById(R.id.wangjimmima);
       // When MainActivity.app is set, MainActivity.fin() is called while this screen is still
       // being built.
       if (MainActivity.app != null) {
            MainActivity.fin();
        }
        // The privacy check reads a value stored per app version: the key is "ts" plus
        // Config.version_int, so a version_int of 12 reads "ts12". A missing key defaults to "0",
        // which shows the dialog, and this class never writes the key, so the dialog appears on
        // each creation while the value stays 0. A stored value that is not a whole number makes
        // Long.parseLong throw here.
        if (Config.isVivo) {
            SharedPreferences sp = getSharedPreferences("user", Context.MODE_PRIVATE);
            String nodeTimestamp = sp.getString("ts"+Config.version_int, "0");
            if (Long.parseLong(nodeTimestamp) == 0) {
                showNormalDialog();

            }
        }
    }

    /**
     * Agreeing opens the policy page under Config.url in WebViewActivity and leaves this screen
     * underneath. Refusing finishes the activity and then System.exit(0) ends the whole process.
     */
    private void showNormalDialog() {
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
        normalDialog.setTitle("隐私政策");
        normalDialog.setMessage("本应用尊重并保护所有用户的个人隐私权，为了给您提供更准确、更有个性化的服务，本应用会按照隐私政策规定使用您的个人信息。请先阅读隐私政策。");
        normalDialog.setPositiveButton("同意并立即阅读",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setClass(LoginActivity.this, WebViewActivity.class);
                        intent.putExtra("url", Config.url +"/wap/privacy.html");
                        intent.putExtra("title", getString(R.string.Privacy_Agreement_));
                        startActivity(intent);
                    }
                });
        normalDialog.setNegativeButton("不同意并退出APP",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        System.exit(0);
                    }
                });
        // 显示
        normalDialog.show();
    }

    /**
     * 事件区
     */
    private void event() {
        // Each field sits in its own frame, r1 for the email and r2 for the password, whose
        // background is the blue input drawable only while that field has focus.
        phoneNumberTextView.setOnFocusChangeListener(new View. OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                    // 此处为得到焦点时的处理内容
                    if(hasFocus){
                        r1.setBackgroundResource(R.drawable.input_blue);
                    }else{
                        // 此处为失去焦点时的处理内容
                        r1.setBackgroundResource(R.drawable.input);
                    }
                }
        });
        codeTextView.setOnFocusChangeListener(new View. OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                    // 此处为得到焦点时的处理内容
                    if(hasFocus){
                        r2.setBackgroundResource(R.drawable.input_blue);
                    }else{
                        // 此处为失去焦点时的处理内容
                        r2.setBackgroundResource(R.drawable.input);
                    }
                }
        });
        // The phone-number field is checked with Help.checkEmail, so it must hold an email
        // address. Checks stop at the first failure: a bad address shows the email tip; otherwise
        // a password under 8 characters shows the length tip (7 characters fail, 8 pass). Only
        // when both pass is loginController.login() called.
        loginBtnone.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                Help help = new Help();
                if (!help.checkEmail(phoneNumberTextView.getText().toString())) {
                    tipMsg(getString(R.string.correct_email));
                } else if ( codeTextView.getText().toString().length() < 8){
                    tipMsg(getString(R.string.password_than_8_digits));
                } else {
                    loginController.login();
                }
            }
        });
        register.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                loginController.register_();
            }
        });
        forgetPassword.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                loginController.forgetPassword();
            }
        });
        Contact_us.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                // The tap does nothing until StartPageActivity.webviewmodel is loaded and carries
                // a non-empty service address; that address then opens in WebViewActivity.
                if (StartPageActivity.webviewmodel != null && !StartPageActivity.webviewmodel.getService_addr().equals("")) {

                    Intent intent = new Intent();
                    intent.setClass(LoginActivity.this, WebViewActivity.class);
                    intent.putExtra("url", StartPageActivity.webviewmodel.getService_addr());
                    intent.putExtra("title", getString(R.string.Contact_us_));
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * 获取用户填写phone number
     */
    @Override
    public String getPhoneNumber() {
        return phoneNumberTextView.getText().toString();
    }

    /**
     * 获取用户填写的密码
     */
    @Override
    public String getCode() {
        return codeTextView.getText().toString();
    }

    /**
     * 显示加载效果
     */
    @Override
    public void showLoading() {
        loading.setText(getString(R.string.Loading));
        loading.show();
    }

    /**
     * 隐藏加载效果
     */
    @Override
    public void hideLoading() {
        loading.dismiss();
    }

    /**
     * 显示弹窗提示
     *
     * @param message 提示内容
     */
    @Override
    public void tipMsg(String message) {
        ShowToast.ShowShorttoast(this, message);
    }

    @Override
    public void gengai() {

    }

    @Override
    public String getPasswd() {
        return null;
    }

    /**
     * 开始倒计时
     */
    @Override
    public void startTimer() {
        timer.start();
    }

    /**
     * 跳转到登录成功页面
     */
    @Override
    public void goToLoginSuccessPage(Class starget) {
        // Whether or not the class name contains RegisterActivity, the target starts with an "id"
        // extra of 0 and this screen stays open beneath it.
        if (starget.toString().contains("RegisterActivity")){
            Intent intent=new Intent(LoginActivity.this, starget);
            intent.putExtra("id",0);
            startActivity(intent);
        }else{
            Intent intent=new Intent(LoginActivity.this, starget);
            intent.putExtra("id",0);
            startActivity(intent);
        }
    }

    @Override
    public void finishVpn() {
        // Any component that stops the connection must be registered for the "com.vpn.close"
        // action to receive this broadcast.
        sendBroadcast(new Intent().setAction("com.vpn.close"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is swallowed when the starting intent carries "id" 0 or no "id" at all, since 0 is
        // the default; any other id lets back act normally, and other keys always go to the
        // superclass.
        Intent intent = getIntent();
        int id = intent.getIntExtra("id", 0);
        if (id == 0) {
            if (keyCode == KeyEvent.KEYCODE_BACK ) {

                return true;
            }
        }
        return super.onKeyDown(keyCode, event);

    }

}
