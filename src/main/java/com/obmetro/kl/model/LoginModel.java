/*
 * Runs the account requests behind the login, register and forgotten-password screens: login,
 * register with an email code, set or change the password, send an email code and request a reset.
 * Each method builds a JSON body from a string map, posts it with OkGo and reports through
 * OnLoginListener, using the server msg or a string resource. A successful login or register
 * stores the token in StartPageActivity.token, which passwordYanzheng and UpdatePwd send as a
 * header, so those need one of the first two to have succeeded. Messages come from the static
 * LoginActivity, RegisterActivity and ForgetPasswordActivity instances or from context, so the
 * matching screen or the Context constructor must be in place.
 */
package com.obmetro.kl.model;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.obmetro.kl.R;
import com.obmetro.kl.activity.ForgetPasswordActivity;
import com.obmetro.kl.activity.LoginActivity;
import com.obmetro.kl.activity.RegisterActivity;
import com.obmetro.kl.activity.StartPageActivity;
import com.obmetro.kl.inter.LoginModelInter;
import com.obmetro.kl.inter.LoginViewInter;
import com.obmetro.kl.inter.OnLoginListener;
import com.obmetro.kl.tools.Config;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginModel implements LoginModelInter {

    private String email;
    private String password;
    private String password2;
    public  boolean hasPwd;
    LoginViewInter loginViewInter;
    Context context;
    /**
     * Log tag for the raw reply maps written by sendCone and forget.
     */
    public static final String TAG="qwer";

    /**
     * passwordYanzheng and UpdatePwd read their messages through context, so instances used for
     * them must come from this constructor; the no-arg one leaves context null.
     */
    public  LoginModel(Context context){
        this.context=context;
    }



    public LoginModel(){

    }

    public boolean isHasPwd() {
        return hasPwd;
    }

    public void setHasPwd(boolean hasPwd) {
        this.hasPwd = hasPwd;
    }

    public String getPassword2() {
        return password2;
    }

    public void setPassword2(String password2) {
        this.password2 = password2;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }


    //使用　LoginListener　接口回调用来处理页面显示
    @Override
    public void login(String name, String password,final OnLoginListener onLoginLister) {
        // Posts email, passwd and device_no to the login endpoint. complete follows success or
        // fail only when a reply arrives; a transport error calls fail alone.
        String url= Config.url+"/api/login";
        Map<String,String> post=new HashMap<>();
        post.put("email",name);
        post.put("passwd",password);
        post.put("device_no",Config.device_num);
        JSONObject jsonObject=new JSONObject(post);
        // Requests are tagged with this model, so OkGo can cancel all of its pending calls by that
        // tag.
        OkGo.<JSON>post(url).tag(this)
                .upJson(jsonObject)
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(Response<JSON> response) {
                        Map<String, Object> map = (Map<String, Object>) response.body();
                        if (map.get("errorCode").toString().equals("0")) {
                            Map<String, Object> map2 = (Map<String, Object>) map.get("data");
                            // The token under data is kept in a static field and later sent as the
                            // token header by passwordYanzheng and UpdatePwd.
                            StartPageActivity.token = map2.get("token").toString();
                            onLoginLister.success(LoginActivity.loginActivity.getResources().getString(R.string.login_successfully));
                        } else {
                            // A rejected login shows the server's own msg text rather than a
                            // resource string.
                            String str = map.get("msg").toString();
                            onLoginLister.fail(str);
                        }
                        onLoginLister.complete();
                    }

                    @Override
                    public void onError(Response<JSON> response) {
                        // LoginActivity.loginActivity must be set, since both messages come from
                        // its resources.
                        String str = LoginActivity.loginActivity.getResources().getString(R.string.login_failed);
                        onLoginLister.fail(str);
                    }
                });



    }

    @Override
    public void loginfast(final String email, final String yanzhengcode, final String password, final OnLoginListener onLoginLister) {
        // Posts email, emailcode, passwd and device_no to the register endpoint and, like login,
        // stores the returned token on success.
        String url= Config.url+"/api/register";
        Map<String,String> post=new HashMap<>();
        post.put("email",email);
        post.put("emailcode",yanzhengcode);
        post.put("passwd",password);
        post.put("device_no",Config.device_num);
        JSONObject jsonObject=new JSONObject(post);

        OkGo.<JSON>post(url).tag(this)
                .upJson(jsonObject)
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(Response<JSON> response) {
                        Map<String, Object> map = (Map<String, Object>) response.body();
                        // msg and data are read before errorCode is checked; data is used only on
                        // success, and the failure branch reads msg again.
                        String msg = map.get("msg").toString();
                        Map<String, Object> data = (Map<String, Object>) map.get("data");
                        String str="";
                        if (map.get("errorCode").toString().equals("0")) {
                            // On success the returned token overwrites StartPageActivity.token,
                            // the same field login fills.
                            StartPageActivity.token = data.get("token").toString();
                            str = RegisterActivity.registerActivity.getResources().getString(R.string.registered_successfully);
                            onLoginLister.success(str);
                        }else{
                            str=map.get("msg").toString();
                            onLoginLister.fail(str);
                        }
                        onLoginLister.complete();
                    }
                    @Override
                    public void onError(Response<JSON> response) {
                        // A transport error reports registered_failed without calling complete.
                        String str = RegisterActivity.registerActivity.getResources().getString(R.string.registered_failed);
                        onLoginLister.fail(str);
                    }
                });


    }

    /**
     * Sets a new password for the logged-in user and keeps it in this.password. It needs a valid
     * token; a network failure reaches the listener as fail.
     */
    @Override
    public void passwordYanzheng(String password, final OnLoginListener onLoginLister) {
        this.password=password;
        String url= Config.url+"/api/user/updateUserInfo";
        Map<String,String> post=new HashMap<>();
        post.put("passwd",password);
        JSONObject jsonObject=new JSONObject(post);

        // Needs StartPageActivity.token from an earlier login or register; the password is the
        // only body field.
        OkGo.<JSON>post(url).tag(this)
                .upJson(jsonObject)
                .headers("token",StartPageActivity.token)
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(Response<JSON> response) {
                        Map<String,Object> map= (Map<String, Object>) response.body();
                        if (map.get("errorCode").toString().equals("0")){
                            // Only errorCode decides the outcome; the server msg is not shown in
                            // either branch.
                            onLoginLister.success(context.getString(R.string.modify_successfully));
                        }else{
                            onLoginLister.fail(context.getString(R.string.modify_failed));
                        }
                        onLoginLister.complete();
                    }

                    @Override
                    public void onError(Response<JSON> response) {
                        onLoginLister.fail(context.getString(R.string.modify_failed));
                    }
                });




    }

    @Override
    public void UpdatePwd(String oldpwd,String newpwd, final OnLoginListener onLoginLister) {
        // Posts the current and new password to the reset endpoint with the token header and no
        // email.
        String url= Config.url+"/api/password/reset";

        Map<String,String> post=new HashMap<>();
        post.put("passwd",oldpwd);
        post.put("newpasswd",newpwd);

        JSONObject jsonObject=new JSONObject(post);
        OkGo.<JSON>post(url).tag(this)
                .upJson(jsonObject)
                .headers("token",StartPageActivity.token)
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(Response<JSON> response) {
                        Map<String,Object> map= (Map<String, Object>) response.body();
                        // Both outcomes use fixed modify_* strings from context, as
                        // passwordYanzheng does, and complete follows either.
                        if (map.get("errorCode").toString().equals("0")){
                            onLoginLister.success(context.getString(R.string.modify_successfully));
                        }else{
                            onLoginLister.fail(context.getString(R.string.modify_failed));
                        }
                        onLoginLister.complete();
                    }

                    @Override
                    public void onError(Response<JSON> response) {
                        onLoginLister.fail(context.getString(R.string.modify_failed));
                    }
                });
    }

    @Override
    public void sendCone(String email, final OnLoginListener onLoginLister) {
        // Asks the server to send a code to email. Unlike login and register it never calls
        // complete, on success or on error.
        String url= Config.url+"/api/send";
        Map<String,String> post=new HashMap<>();
        post.put("email",email);
        JSONObject jsonObject=new JSONObject(post);

        OkGo.<JSON>post(url).tag(this)
                .upJson(jsonObject)
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(Response<JSON> response) {
                        Map<String, Object> map= (Map<String, Object>) response.body();
                        // The whole reply map is logged under TAG before it is inspected.
                        Log.i(TAG, map.toString());
                        String str = "";
                        if (map.get("errorCode").toString().equals("0")){
                            // The success text comes from RegisterActivity.registerActivity, so
                            // that screen must exist whenever this runs.
                            str = RegisterActivity.registerActivity.getResources().getString(R.string.send_ok);
                            onLoginLister.success(str);
                        }else{
                            str=map.get("msg").toString();
                            onLoginLister.fail(str);
                        }

                    }

                    @Override
                    public void onError(Response<JSON> response) {
                        String str = RegisterActivity.registerActivity.getResources().getString(R.string.send_failed);
                        onLoginLister.fail(str);
                    }
                });
    }

    @Override
    public void forget(String email, final OnLoginListener onLoginLister) {
        // Requests a password reset for email; like sendCone it calls success or fail but never
        // complete.
        String url= Config.url+"/api/password/forget";
        Map<String,String> post=new HashMap<>();
        post.put("email",email);
        JSONObject jsonObject=new JSONObject(post);

        OkGo.<JSON>post(url).tag(this)
                .upJson(jsonObject)
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(Response<JSON> response) {
                        Map<String, Object> map= (Map<String, Object>) response.body();
                        Log.i(TAG, map.toString());
                        String str = "";
                        // Neither branch shows the server msg: both use resource strings from
                        // ForgetPasswordActivity.forgetPasswordActivity.
                        if (map.get("errorCode").toString().equals("0")){
                            str = ForgetPasswordActivity.forgetPasswordActivity.getResources().getString(R.string.email_ok);
                            onLoginLister.success(str);
                        }else{
                            str= ForgetPasswordActivity.forgetPasswordActivity.getResources().getString(R.string.email_failed);
                            onLoginLister.fail(str);
                        }

                    }

                    @Override
                    public void onError(Response<JSON> response) {
                        // A transport error reuses the send_failed string rather than
                        // email_failed.
                        String str = ForgetPasswordActivity.forgetPasswordActivity.getResources().getString(R.string.send_failed);
                        onLoginLister.fail(str);
                    }
                });
    }


}
