package com.obmetro.kl.inter;

/**
 * 忘记密码界面接口
 * */
public interface ForgetPasswordViewInter {
    //显示loading
    void showLoading();

    //隐藏loading
    void hideLoading();

    //提示信息
    void tipMsg(String msg);

    //获取输入框手机号
    String getPhoneNumber();

    //获取输入框验证码
    String getCode();

    //跳转界面
    void goToLoginSuccessPage(Class clazz);

    //开始倒计时
    void startTimer();

    //关闭倒计时
    void gengai();

    //关闭页面
    void finish1();


}
