/*
 * Lets a signed-in user change the account password. It shows the account email unless the user is
 * a tourist, checks three password fields locally, then sends the first two through
 * ChangePasswdModel.XiuGaiPasswd. Each field's focus switches the background of its surrounding
 * layout between a highlighted drawable and a normal one. A loading dialog wraps the request, and
 * the screen closes only after a success callback. The forgot-password link opens
 * ForgetPasswordActivity.
 */
package com.obmetro.kl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmetro.kl.R;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.model.ChangePasswdModel;
import com.obmetro.kl.tools.DialogUtils;
import com.obmetro.kl.tools.OnMultiClickListener;
import com.obmetro.kl.tools.ShowToast;

public class ChangePassWordActivity extends BaseActivity {
    private RelativeLayout button_return;
    private TextView email;
    private TextView forgetPassword;
    private TextView password1;
    private TextView password2;
    private TextView password3;

    private Button ok;


    /**
     * r1, r2 and r3 wrap password1, password2 and password3 and carry their focus highlight.
     */
    private LinearLayout r1;

    private LinearLayout r2;

    private LinearLayout r3;


    private DialogUtils loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        getSupportActionBar().hide();
        init();
        event();
        initview();
    }

    private void init() {
        ok = (Button) findViewById(R.id.ok);
        button_return = (RelativeLayout) findViewById(R.id.button_return);
        email = (TextView) findViewById(R.id.email_text);
        forgetPassword = (TextView) findViewById(R.id.forgetPassword);
        password1 = (TextView) findViewById(R.id.password1);
        password2 = (TextView) findViewById(R.id.password2);
        password3 = (TextView) findViewById(R.id.password3);
        r1 = (LinearLayout) findViewById(R.id.r1);
        r2 = (LinearLayout) findViewById(R.id.r2);
        r3 = (LinearLayout) findViewById(R.id.r3);

        loading = new DialogUtils(this, R.style.CustomDialog);
    }

    public void initview() {
        // A tourist value of 1 leaves the email field at its layout default. Any other value
        // copies the email from the user info in MainActivity, which must already be loaded when
        // this screen opens.
        if(MainActivity.getUserInfoModel.getTourist() != 1)
        {
            email.setText(MainActivity.getUserInfoModel.getEmail());
        }
    }

    private void event(){
        button_return.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                finish();
            }
        });
        forgetPassword.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Intent intent = new Intent(ChangePassWordActivity.this, ForgetPasswordActivity.class);
                startActivity(intent);
            }
        });
        ok.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // The first two fields each need at least 8 characters: a 7-character entry in
                // either shows the length tip and stops here.
                if (password1.getText().toString().length() < 8 || password2.getText().toString().length() < 8) {
                    tipMsg(getString(R.string.digits_password));
                } else if (!password3.getText().toString().equals(password2.getText().toString())) {
                    tipMsg(getString(R.string.same_password));
                }else {
                    // Reached only when both checks pass.
                    xiugai();
                }
            }
        });

        password1.setOnFocusChangeListener(new View.OnFocusChangeListener() {//输入框焦点监听
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Highlights the container while the field has focus and restores it when focus
                // leaves.
                if(hasFocus){
                    r1.setBackgroundResource(R.drawable.input_blue);
                }else{
                    r1.setBackgroundResource(R.drawable.input);
                }
            }
        });

        password2.setOnFocusChangeListener(new View.OnFocusChangeListener() {//输入框焦点监听
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                        r2.setBackgroundResource(R.drawable.input_blue);
                }else{
                        r2.setBackgroundResource(R.drawable.input);
                }
            }
        });

        password3.setOnFocusChangeListener(new View.OnFocusChangeListener() {//输入框焦点监听
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    r3.setBackgroundResource(R.drawable.input_blue);
                }else{
                    r3.setBackgroundResource(R.drawable.input);
                }
            }
        });

    }


    public void xiugai(){
        showLoading();
        // The first field's text is the first argument and the second field's text is the second;
        // the third field is used only for the local match.
        new ChangePasswdModel().XiuGaiPasswd(this, password1.getText().toString(), password2.getText().toString(), new OnNewResponseListener() {
            @Override
            public void OnSuccessCallback(Object result) {
                tipMsg(getString(R.string.modify_successfully));
                hideLoading();
                // The dialog is dismissed before finish so it does not outlive the activity's
                // window.
                finish();
            }

            @Override
            public void OnFaildeCallback() {
                tipMsg(getString(R.string.modify_failed));
                // On failure the screen stays open with the entered text kept, so the user can
                // retry.
                hideLoading();
            }
        });
    }

    public void showLoading() {
        // Sets the loading label each time before showing the dialog.
        loading.setText(getString(R.string.Loading));
        loading.show();
    }

    public void tipMsg(String str) {
        ShowToast.ShowShorttoast(this, str);
    }

    public void hideLoading() {
        loading.dismiss();
    }

}
