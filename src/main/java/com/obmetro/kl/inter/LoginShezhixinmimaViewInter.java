/*
 * View contract for a password-setting screen: two password fields, loading, messages, navigation,
 * tangkuang and closing.
 */
package com.obmetro.kl.inter;

public interface LoginShezhixinmimaViewInter {
    //显示loading
    void showLoading();


    //隐藏loading
    void hideLoading();

    //提示信息
    void tipMsg(String msg);

    //跳转界面
    void goToLoginSuccessPage(Class clazz);


    void tangkuang();

    //获取输入框密码
    String getPassword1();
    String getPassword2();

    //设置密码完成后关闭页面
    void finish1();
}
