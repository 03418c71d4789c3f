package com.obmetro.kl.inter;

//LoginModel接口
public interface LoginModelInter {



    //发送验证码
    void sendCone(String phoneNumber,OnLoginListener onLoginListener);

    //修改密码
    void UpdatePwd(String phoneNumber, String phoneCode,OnLoginListener onLoginListener);
    //登录
    void login(String phoneNumber, String phoneCode, OnLoginListener onLoginListener);
    //快登
    void loginfast(String phoneNumber, String phoneCode,String passwd, OnLoginListener onLoginListener);
    //密码验证
    void passwordYanzheng(String phoneNumber, OnLoginListener onLoginListener);

    //忘记密码
    void forget(String phoneNumber, OnLoginListener onLoginListener);
}
