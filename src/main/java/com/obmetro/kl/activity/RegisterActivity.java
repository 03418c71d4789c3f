/*
 * Runs the email sign-up screen: it collects an email, a password typed twice, a six-digit code
 * and agreement consent, checks them locally, and leaves the send-code and register calls to a
 * LoginController. Whether a code is needed follows StartPageActivity.webviewmodel; with
 * verification off, the code row is hidden and sign-up proceeds without one. A 60-second
 * CountDownTimer, started through startTimer and cancelled in onDestroy, keeps the get-code button
 * disabled and shows the seconds left. Each input row turns blue while its field has focus.
 */
package com.obmetro.kl.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmetro.kl.R;
import com.obmetro.kl.controller.LoginController;
import com.obmetro.kl.inter.LoginViewInter;
import com.obmetro.kl.tools.Config;
import com.obmetro.kl.tools.DialogUtils;
import com.obmetro.kl.tools.Help;
import com.obmetro.kl.tools.OnMultiClickListener;
import com.obmetro.kl.tools.ShowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends BaseActivity implements LoginViewInter {

    private static final String TAG = "phone";
    private static final int REQUEST_READ_CONTACTS = 0;

    private EditText phoneNumberTextView;
    private EditText password1;
    private EditText password2;
    private EditText codeTextView;
    private LoginController loginController;
    private DialogUtils loading;

    private TextView privacyAgreement;
    private TextView getCodeBtn;
    private TextView login;
    private TextView userAgreement;
    private TextView email_ps;
    Button loginBtn;
    CheckBox agree;
    ImageView agreeCheckBox1;
    View view;
    private LinearLayout r1;
    private LinearLayout r2;
    private LinearLayout r3;
    private LinearLayout r4;
    private LinearLayout agreeCheckBox;

    private RelativeLayout button_return;
    private RelativeLayout area1;

    CountDownTimer timer;

    /**
     * Set in initView, so it always points at the most recently created instance.
     */
    public static RegisterActivity registerActivity;

    /**
     * Stays true unless the start-page config turns verification off; it decides whether a code of
     * the wrong length blocks sign-up.
     */
    public boolean email_verify = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_fast);
        getSupportActionBar().hide();

        initView();
        event();

        // 60 seconds, ticking each second. onTick keeps the button unclickable and shows whole
        // seconds by integer division, so 45300 ms left reads 45. onFinish makes it clickable
        // again and restores the blue colour and label that were replaced when sending started.
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                getCodeBtn.setClickable(false);
                getCodeBtn.setText(millisUntilFinished / 1000 + getString(R.string.Refetch_after_seconds));
            }

            @Override
            public void onFinish() {
                getCodeBtn.setClickable(true);
                getCodeBtn.setTextColor(Color.parseColor("#00D2FF"));
                getCodeBtn.setText(getString(R.string.get_code));
            }
        };

        // This activity is passed as both constructor arguments; as a LoginViewInter it exposes
        // the form fields and UI hooks through the methods below.
        loginController = new LoginController( this, this);
        loading = new DialogUtils(this, R.style.CustomDialog);

    }

    private void initView() {
        registerActivity = this;
        getCodeBtn = findViewById(R.id.huoqu1);
        agree = findViewById(R.id.agree);
        login = findViewById(R.id.login);
        email_ps = findViewById(R.id.email_ps);
        userAgreement = findViewById(R.id.userAgreement);
        button_return = findViewById(R.id.button_return);
        r1 = findViewById(R.id.r1);
        r2 = findViewById(R.id.r2);
        r3 = findViewById(R.id.r3);
        r4 = findViewById(R.id.r4);

        // A value of 0 turns verification off and hides r4, the row holding the code field; any
        // other value keeps the code required.
        if (StartPageActivity.webviewmodel.getEmail_verify() == 0) {
            email_verify = false;
            r4.setVisibility(View.GONE);
        }

        // phoneNumberTextView is bound to the email1 field; its text is what the email checks and
        // getPhoneNumber use.
        phoneNumberTextView = findViewById(R.id.email1);
        password1 = findViewById(R.id.password1);
        password2 = findViewById(R.id.password2);
        loginBtn = findViewById(R.id.email_sign_in_button);
        codeTextView = findViewById(R.id.password);
        privacyAgreement = findViewById(R.id.privacyAgreement);
    }

    private void event() {
        button_return.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                finish();
            }
        });

        login.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // Passes id 1 to LoginActivity; this screen reads the same extra to relabel its
                // own button.
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                intent.putExtra("id", 1);
                startActivity(intent);
            }
        });


        // Each focus listener swaps only its own row's background: blue while focused, plain
        // otherwise.
        phoneNumberTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    r1.setBackgroundResource(R.drawable.input_blue);
                } else {
                    r1.setBackgroundResource(R.drawable.input);
                }
            }
        });


        codeTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    r4.setBackgroundResource(R.drawable.input_blue);
                } else {
                    r4.setBackgroundResource(R.drawable.input);
                }
            }
        });

        password1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    r2.setBackgroundResource(R.drawable.input_blue);
                } else {
                    r2.setBackgroundResource(R.drawable.input);
                }
            }
        });
        password2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    r3.setBackgroundResource(R.drawable.input_blue);
                } else {
                    r3.setBackgroundResource(R.drawable.input);
                }
            }
        });


        codeTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String str_password = codeTextView.getText().toString();
                // Matches runs of one to six non-digits, and replaceAll keeps scanning, so longer
                // runs go in pieces and every non-digit is removed; for example "12a-b3" becomes
                // "123".
                Pattern p = Pattern.compile("[^0-9]{1,6}");
                Matcher m = p.matcher(str_password);
                String after = m.replaceAll("").trim();//Eliminate all non-numeric characters
                // setText fires this watcher again, but on that pass the text is already digits
                // only, so this comparison ends the recursion.
                if (!str_password.equals(after)) {
                    codeTextView.setText(after);
                    // setText resets the selection, so without this, typing would continue from
                    // the start.
                    codeTextView.setSelection(after.length());//Set the cursor at the end
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        userAgreement.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Intent intent = new Intent();
                intent.setClass(RegisterActivity.this, WebViewActivity.class);
                // Both agreement links open WebViewActivity on a page under Config.url and pass
                // the page title as an extra.
                intent.putExtra("url", Config.url + "/wap/tos.html");
                intent.putExtra("title", getString(R.string.User_and_Privacy_Agreement_));
                startActivity(intent);
            }
        });

        privacyAgreement.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Intent intent = new Intent();
                intent.setClass(RegisterActivity.this, WebViewActivity.class);
                intent.putExtra("url", Config.url + "/wap/privacy.html");
                intent.putExtra("title", getString(R.string.Privacy_Agreement_));
                startActivity(intent);
            }
        });


        // id 1 only changes the label; the click handler below runs the same checks and the same
        // loginfast call.
        if (getIntent().getIntExtra("id", 0) == 1) {
            loginBtn.setText(getString(R.string.bind_email_address));

        }

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Help help = new Help();
                // Checks run in order and stop at the first failure: email present, both passwords
                // at least 8 characters, passwords equal, agreement ticked, then the code.
                if (phoneNumberTextView.getText().toString().length() < 1) {
                    tipMsg(getString(R.string.please_enter_your_email_account));
                    return;
                }

                if (password1.getText().toString().length() < 8 || password2.getText().toString().length() < 8) {
                    tipMsg(getString(R.string.password_than_8_digits));
                } else if (!password1.getText().toString().equals(password2.getText().toString())) {
                    tipMsg(getString(R.string.same_password));
                } else if (!agree.isChecked()) {
                    tipMsg(getString(R.string.agree));
                } else if (codeTextView.getText().toString().length() != 6) {

                    // A code that is not 6 characters blocks sign-up only when verification is on;
                    // with it off, any code, including none, goes through.
                    if (email_verify) {
                        tipMsg(getString(R.string.plz_input_six_digit_code));
                    } else {
                        // No email verification required: register without a code
                        loginController.loginfast();
                    }

                } else {
                    // Exactly six characters: sign-up proceeds whatever email_verify is, and the
                    // watcher has already limited the field to digits.
                    loginController.loginfast();
                }
            }
        });


        getCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus moves to the code field before the email check, whichever way that check
                // goes.
                codeTextView.requestFocus();
                Help help = new Help();
                // Only a valid email reaches sendCone, and the button shows the grey sending label
                // until the timer ticks or gengai resets it. An invalid email restores the blue
                // colour and returns with a toast.
                if (help.checkEmail(phoneNumberTextView.getText().toString())) {
                    getCodeBtn.setText(getString(R.string.Sending));
                    getCodeBtn.setTextColor(Color.parseColor("#999999"));
                } else {
                    getCodeBtn.setTextColor(Color.parseColor("#00D2FF"));
                    tipMsg(getString(R.string.correct_email));

                    return;
                }
                loginController.sendCone();
            }
        });

    }

    @Override
    public String getPhoneNumber() {
        // Returns the email field's text.
        return phoneNumberTextView.getText().toString();
    }

    @Override
    public String getCode() {
        return codeTextView.getText().toString();
    }

    @Override
    public String getPasswd() {
        // Only the first password is returned; the click handler has already required both to
        // match before loginfast runs.
        return password1.getText().toString();
    }

    @Override
    public void showLoading() {
        loading.setText(getString(R.string.Loading));
        loading.show();
    }

    @Override
    public void hideLoading() {
        loading.dismiss();
    }

    @Override
    public void tipMsg(String msg) {
        ShowToast.ShowShorttoast(this, msg);
    }

    @Override
    protected void onDestroy() {
        // Cancelled before destruction so no tick or finish callback touches this screen's views
        // afterwards.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void startTimer() {
        // Starting the countdown also reveals email_ps.
        timer.start();
        email_ps.setVisibility(View.VISIBLE);
    }

    @Override
    public void gengai() {
        // Puts back the blue colour and get-code label, the same look onFinish leaves, without
        // changing clickability.
        getCodeBtn.setTextColor(Color.parseColor("#00D2FF"));
        getCodeBtn.setText(getString(R.string.get_code));
    }

    @Override
    public void goToLoginSuccessPage(Class targetClass) {
        // Class.toString gives "class " plus the full name, so any target whose name contains
        // LoginActivity opens with id 0 and closes this screen. Any other target opens on top, and
        // this screen stays.
        if (targetClass.toString().contains("LoginActivity")) {
            Intent intent = new Intent(this, targetClass);
            intent.putExtra("id", 0);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, targetClass);
            intent.putExtra("id", 0);
            startActivity(intent);
        }

    }

    @Override
    public void finishVpn() {
        // Sends a broadcast with the action com.vpn.close and no extras.
        sendBroadcast(new Intent("com.vpn.close"));
    }
}
