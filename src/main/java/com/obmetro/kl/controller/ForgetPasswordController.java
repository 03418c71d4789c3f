/*
 * Requests a password-reset code for the phone number typed into the view, through LoginModel's
 * forget call. The controller holds the view and a model it builds from the given context, and
 * turns each callback into view updates; complete does nothing.
 */
package com.obmetro.kl.controller;

import android.content.Context;

import com.obmetro.kl.activity.RegisterActivity;
import com.obmetro.kl.inter.ForgetPasswordViewInter;
import com.obmetro.kl.inter.LoginModelInter;
import com.obmetro.kl.inter.OnLoginListener;
import com.obmetro.kl.model.LoginModel;

/**
 * 忘记密码控制器
 * */
public class ForgetPasswordController {

    ForgetPasswordViewInter forgetPasswordViewInter;
    LoginModelInter loginModelInter;

    public ForgetPasswordController(ForgetPasswordViewInter forgetPasswordViewInter, Context context) {
        this.forgetPasswordViewInter = forgetPasswordViewInter;
        loginModelInter = new LoginModel(context);
    }


    //发送验证码
    public void sendCone() {

        // The phone number is read from the view each time sendCone runs, so it is whatever the
        // field holds at that moment.
        loginModelInter.forget(forgetPasswordViewInter.getPhoneNumber(), new OnLoginListener() {
            @Override
            public void success(String s) {
                forgetPasswordViewInter.startTimer();//验证码按钮禁用
                forgetPasswordViewInter.tipMsg(s);//提示验证码是否发送

            }

            @Override
            public void fail(String s) {
                forgetPasswordViewInter.tipMsg(s);
                forgetPasswordViewInter.gengai();//按钮恢复
                // On failure, after the message and the button reset, the view is sent to
                // RegisterActivity.
                forgetPasswordViewInter.goToLoginSuccessPage(RegisterActivity.class);//跳转到下一页
            }

            @Override
            public void complete() {

            }


        });
    }


}
