/*
 * Drives the login screen: reads phone, code and password from the LoginViewInter, hands them to a
 * LoginModel built from the context, and maps each OnLoginListener callback back onto the view.
 * login and loginfast wrap the request in a loading indicator and move to MainActivity only when
 * the returned message equals a specific string resource. sendCone toggles the code button's
 * countdown, while register_ and forgetPassword only navigate.
 */
package com.obmetro.kl.controller;

import android.content.Context;

import com.obmetro.kl.R;
import com.obmetro.kl.activity.ForgetPasswordActivity;
import com.obmetro.kl.activity.LoginActivity;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.RegisterActivity;
import com.obmetro.kl.inter.LoginModelInter;
import com.obmetro.kl.inter.LoginViewInter;
import com.obmetro.kl.inter.OnLoginListener;
import com.obmetro.kl.model.LoginModel;

public class LoginController {
    LoginViewInter loginViewInter;
    LoginModelInter loginModelInter;


    public LoginController(LoginViewInter loginViewInter, Context context) {
        this.loginViewInter = loginViewInter;
        loginModelInter = new LoginModel(context);
    }


    //登录
    public void login() {
        // Loading is shown before the request and hidden in success, fail and complete alike, so
        // whichever callback the model fires clears it.
        loginViewInter.showLoading();
        loginModelInter.login(loginViewInter.getPhoneNumber(), loginViewInter.getCode(), new OnLoginListener() {
            @Override
            public void success(String s) {
                loginViewInter.tipMsg(s);
                loginViewInter.hideLoading();
                // A success callback alone does not leave the page: only a message equal to the
                // login_successfully resource moves on, read through the static
                // LoginActivity.loginActivity, which must be set by then. Any other success text
                // is only shown.
                if (s.equals(LoginActivity.loginActivity.getResources().getString(R.string.login_successfully))) {
                    loginViewInter.finishVpn();
                    loginViewInter.goToLoginSuccessPage(MainActivity.class);

                }
            }

            @Override
            public void fail(String s) {
                loginViewInter.tipMsg(s);
                loginViewInter.hideLoading();
            }

            @Override
            public void complete() {
                loginViewInter.hideLoading();
            }

        });
    }


    //快登
    public void loginfast() {
        loginViewInter.showLoading();

        loginModelInter.loginfast(loginViewInter.getPhoneNumber(), loginViewInter.getCode(), loginViewInter.getPasswd(), new OnLoginListener() {
            @Override
            public void success(String s) {
                loginViewInter.tipMsg(s);
                loginViewInter.hideLoading();
                // Here the match is against registered_successfully, read through the static
                // RegisterActivity.registerActivity, so that field must be non-null whenever a
                // fast-login success arrives.
                if (s.equals(RegisterActivity.registerActivity.getResources().getString(R.string.registered_successfully))) {
                    loginViewInter.finishVpn();
                    loginViewInter.goToLoginSuccessPage(MainActivity.class);
                }
            }

            @Override
            public void fail(String s) {
                loginViewInter.tipMsg(s);
                loginViewInter.hideLoading();
            }

            @Override
            public void complete() {
                loginViewInter.hideLoading();
                loginViewInter.hideLoading();
            }


        });
    }


    public void sendCone() {

        // No loading indicator is used when sending the code; the button state is handled by
        // startTimer and gengai instead.
        loginModelInter.sendCone(loginViewInter.getPhoneNumber(), new OnLoginListener() {
            @Override
            public void success(String s) {
                loginViewInter.startTimer();//验证码按钮禁用
                loginViewInter.tipMsg(s);//提示验证码是否发送
            }

            @Override
            public void fail(String s) {
                loginViewInter.tipMsg(s);
                loginViewInter.gengai();//按钮恢复
            }

            @Override
            public void complete() {

            }


        });
    }


    public void register_() {
        loginViewInter.goToLoginSuccessPage(RegisterActivity.class);
    }

    public void forgetPassword() {
        loginViewInter.goToLoginSuccessPage(ForgetPasswordActivity.class);
    }

}
