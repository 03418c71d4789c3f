/*
 * Handles the password-reset request. The user types an email address, and the send button
 * validates it with Help.checkEmail and asks ForgetPasswordController to send; the controller
 * reports back through this activity's view methods. The activity stores itself in a static field
 * during initView. A 60-second countdown, started only through startTimer, keeps the send button
 * unclickable and shows the remaining seconds until it expires.
 */
package com.obmetro.kl.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obmetro.kl.R;
import com.obmetro.kl.controller.ForgetPasswordController;
import com.obmetro.kl.inter.ForgetPasswordViewInter;
import com.obmetro.kl.tools.DialogUtils;
import com.obmetro.kl.tools.Help;
import com.obmetro.kl.tools.OnMultiClickListener;
import com.obmetro.kl.tools.ShowToast;

public class ForgetPasswordActivity extends BaseActivity implements ForgetPasswordViewInter {
    public static ForgetPasswordActivity forgetPasswordActivity;
    private EditText phoneNumberTextView;
    private Button loginBtnone;
    private RelativeLayout button_return;
    private DialogUtils loading;
    private ForgetPasswordController forgetPasswordController;
    CountDownTimer timer;
    private LinearLayout r1;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        this.getSupportActionBar().hide();
        initView();
        event();
        // Ticks once a second over 60 seconds; integer division turns 59,400 ms left into a label
        // starting with 59.
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                loginBtnone.setClickable(false);
                loginBtnone.setText(millisUntilFinished / 1000 + getString(R.string.after_seconds));

            }

            @Override
            public void onFinish() {
                // On expiry the button becomes clickable again, with white text and the send-email
                // label.
                loginBtnone.setClickable(true);
                //获取颜色对象
                int color = Color.parseColor("#ffffff");
                loginBtnone.setTextColor(color);
                loginBtnone.setText(getString(R.string.Send_Email));
            }
        };

        // The controller and dialog are only read inside click handlers, so creating them after
        // event() still comes before any use.
        forgetPasswordController = new ForgetPasswordController(this, this);
        loading = new DialogUtils(ForgetPasswordActivity.this, R.style.CustomDialog);
    }

    private void initView() {
        forgetPasswordActivity = this;
        r1 = (LinearLayout) findViewById(R.id.r1);
        button_return = (RelativeLayout) this.findViewById(R.id.button_return);
        // The field named for a phone number holds the email input.
        phoneNumberTextView = (EditText) this.findViewById(R.id.email);
        loginBtnone = (Button) this.findViewById(R.id.huoqu2);
    }

    private void event() {
        button_return.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                finish();
            }
        });
        phoneNumberTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The email row gets a blue outline while the field has focus and the plain
                // outline otherwise.
                if (b == true) {
                    r1.setBackgroundResource(R.drawable.input_blue);
                } else {
                    r1.setBackgroundResource(R.drawable.input);
                }
            }
        });
        loginBtnone.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                loginBtnone.requestFocus();
                Help help = new Help();
                // A valid address switches the button to a grey Sending label before the
                // controller call. An invalid one restores white text and shows a toast, without
                // starting the timer.
                if (help.checkEmail(phoneNumberTextView.getText().toString())) {
                    loginBtnone.setText(getString(R.string.Sending));
                    int color = Color.parseColor("#999999");
                    loginBtnone.setTextColor(color);
                    forgetPasswordController.sendCone();
                } else {
                    int color = Color.parseColor("#ffffff");
                    loginBtnone.setTextColor(color);
                    tipMsg(getString(R.string.correct_email));
                }

            }
        });
    }

    /**
     * Returns the typed email text.
     */
    public String getPhoneNumber() {
        return phoneNumberTextView.getText().toString();
    }

    @Override
    public String getCode() {
        // Returns the send button's current label, not a typed value.
        return loginBtnone.getText().toString();
    }

    public void showLoading() {
        loading.setText(getString(R.string.Logging));
        loading.show();
    }

    public void hideLoading() {
        loading.dismiss();
    }

    public void tipMsg(String msg) {
        ShowToast.ShowShorttoast(ForgetPasswordActivity.this, msg);
    }

    public void startTimer() {
        timer.start();
    }

    public void goToLoginSuccessPage(Class goToPage) {
        startActivity(new Intent(this, goToPage));
    }

    /**
     * Restores the send-email label in the #928AFB colour.
     */
    public void gengai() {
        //获取颜色对象
        int color = Color.parseColor("#928AFB");
        loginBtnone.setTextColor(color);
        loginBtnone.setText(getString(R.string.Send_Email));
    }

    public void finish1() {
        this.finish();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops ticks that would otherwise update the button after the activity is
        // destroyed.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
}
