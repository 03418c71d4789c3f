/*
 * Holds a user profile parsed with fastjson and fetches it from the server. getUserInfo posts
 * through KLGo, checks errorCode, and turns data.user_info into a new instance that it passes to
 * OnNewResponseListener.OnSuccessCallback; the instance the method is called on is never filled
 * in.
 */
package com.obmetro.kl.model;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.lzy.okgo.model.Response;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.tools.Config;
import com.obmetro.kl.tools.KLGo;

import java.util.Map;

/**
 * Fastjson fills each field from the JSON key of the same name, apart from class_.
 */
public class GetUserInfoModel {

    int id;
    String user_name;
    String email;
    long last_check_in_time;
    /**
     * class is a Java keyword, so the JSON key class is mapped onto class_ here.
     */
    @JSONField(name = "class")
    private int class_ ;
    String money;
    String e_node_num;
    String e_class_name;
    long class_expire;
    String profit;
    int status;
    long timestamp;
    int bought;
    long ban_expire;
    long e_class_expire;
    int e_class;
    int tourist;


    public long getE_class_expire() {
        return e_class_expire;
    }

    public void setE_class_expire(long e_class_expire) {
        this.e_class_expire = e_class_expire;
    }

    public String getE_class_name() {
        return e_class_name;
    }

    public void setE_class_name(String e_class_name) {
        this.e_class_name = e_class_name;
    }

    public String getE_node_num() {
        return e_node_num;
    }

    public void setE_node_num(String e_node_num) {
        this.e_node_num = e_node_num;
    }

    public int getE_class() {
        return e_class;
    }

    public void setE_class(int e_class) {
        this.e_class = e_class;
    }

    public int getBought() {
        return bought;
    }

    public void setBought(int bought) {
        this.bought = bought;
    }

    public long getBan_expire() {
        return ban_expire;
    }

    public void setBan_expire(long ban_expire) {
        this.ban_expire = ban_expire;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    String class_name;

    public String getClass_name() {
        return class_name;
    }

    public void setClass_name(String class_name) {
        this.class_name = class_name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    String headimg;

    public String getHeadimg() {
        return headimg;
    }

    public void setHeadimg(String headimg) {
        this.headimg = headimg;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public long getLast_check_in_time() {
        return last_check_in_time;
    }

    public void setLast_check_in_time(long last_check_in_time) {
        this.last_check_in_time = last_check_in_time;
    }


    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getProfit() {
        return profit;
    }

    public void setProfit(String profit) {
        this.profit = profit;
    }


    public int getClass_() {
        return class_;
    }

    public void setClass_(int class_) {
        this.class_ = class_;
    }

    public long getClass_expire() {
        return class_expire;
    }

    public void setClass_expire(long class_expire) {
        this.class_expire = class_expire;
    }

    public int getTourist() {
        return tourist;
    }

    public void setTourist(int tourist) {
        this.tourist = tourist;
    }



    /**
     * Any instance can start the request, since the result is a separate object. Failure reaches
     * the listener from two places: a non-"0" errorCode and a transport error.
     */
    public void getUserInfo(final Activity activity, OnNewResponseListener onNewResponseListener) {
        String url = Config.url + "/api/user/getUserInfo";
        new KLGo().post(activity,url, new JsonCallback() {
            @Override
            public void onSuccess(Response<JSON> response) {
                Map<String, Object> map = (Map<String, Object>) response.body();
                // errorCode is compared as text, so both a number 0 and a string "0" count as
                // success; a reply without errorCode makes toString throw.
                if (!map.get("errorCode").toString().equals("0")) {
                    onNewResponseListener.OnFaildeCallback();
                } else {
                    try {
                        Map<String, Object> map1 = (Map<String, Object>) map.get("data");
                        // user_info is turned back into JSON text and parsed again to get a typed
                        // GetUserInfoModel from the generic map.
                        GetUserInfoModel getUserInfoModel = JSON.parseObject(map1.get("user_info").toString(), GetUserInfoModel.class);
                        onNewResponseListener.OnSuccessCallback(getUserInfoModel);
                    } catch (Exception e) {

                    }
                }
            }
            @Override
            public void onError(Response<JSON> response) {
                super.onError(response);
                // super.onError does nothing in JsonCallback; the listener call is what reports
                // the failure.
                onNewResponseListener.OnFaildeCallback();
            }
        });
    }
}
