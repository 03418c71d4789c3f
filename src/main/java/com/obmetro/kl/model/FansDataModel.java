/*
 * Represents one fan record as the server lists it: user and inviter names, profit, brand, invite
 * count and a registration time held as a long. It also carries a request that fetches one page of
 * such records. AddFansList posts the level, page number and a fixed page size to
 * /api/earn/addFansList through KLGo. On errorCode "0" it parses the data array into FansDataModel
 * objects for the listener. Any other errorCode, a parse exception or a transport error ends in
 * the listener's no-argument failure callback.
 */
package com.obmetro.kl.model;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.lzy.okgo.model.Response;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.tools.Config;
import com.obmetro.kl.tools.KLGo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FansDataModel {

    private String user_name;
    private String inviter_name;
    private String total_profit;
    private String brand;
    private int id;
    private int total_invite;
    /**
     * This field has no access modifier, but fastjson still fills it through setReg_date.
     */
    long reg_date;

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getInviter_name() {
        return inviter_name;
    }

    public void setInviter_name(String inviter_name) {
        this.inviter_name = inviter_name;
    }

    public String getTotal_profit() {
        return total_profit;
    }

    public void setTotal_profit(String total_profit) {
        this.total_profit = total_profit;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTotal_invite() {
        return total_invite;
    }

    public void setTotal_invite(int total_invite) {
        this.total_invite = total_invite;
    }

    public long getReg_date() {
        return reg_date;
    }

    public void setReg_date(long reg_date) {
        this.reg_date = reg_date;
    }

    /**
     * The fields of the receiving instance are not read; results come back only through the
     * listener, as a list of new instances.
     */
    public void AddFansList(Activity context, int flevel, int page, OnNewResponseListener listener) {
        String getUrl = Config.url + "/api/earn/addFansList";
        Map<String, Object> map2 = new HashMap<>();
        map2.put("flevel", flevel);
        map2.put("page", page);
        // map2 holds Object values, so limit goes out as the JSON string "10" while flevel and
        // page go out as numbers. For example, flevel 1 and page 2 send 1, 2 and "10".
        map2.put("limit", "10");
        JSONObject jsonObject = new JSONObject(map2);
        KLGo klGo = new KLGo();
        klGo.post(context, getUrl, jsonObject, new JsonCallback() {
            @Override
            public void onSuccess(Response<com.alibaba.fastjson.JSON> response) {
                Map<String, Object> map = (Map<String, Object>) response.body();
                String errorCode = map.get("errorCode").toString();
                if (errorCode.equals("0")) {/**请求成功*/
                    try {
                        List<FansDataModel> list = JSON.parseArray(
                                map.get("data").toString(),
                                FansDataModel.class);
                        listener.OnSuccessCallback(list);
                    } catch (Exception e) {
                        // Here a parse failure of data is also reported through the failure
                        // callback.
                        listener.OnFaildeCallback();
                    }
                } else {/**返回错误*/
                    listener.OnFaildeCallback();
                }
            }

            @Override
            public void onError(Response<com.alibaba.fastjson.JSON> response) {
                super.onError(response);
                /**网络请求错误*/
                listener.OnFaildeCallback();
            }
        });

    }

}
