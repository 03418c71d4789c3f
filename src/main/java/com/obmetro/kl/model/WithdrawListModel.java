/*
 * Serves both as the record that fastjson fills through its setters and as the requester that
 * loads records. withdrawList posts the page and limit through KLGo, checks errorCode in the
 * reply, and turns its data array into a list of this same class for the listener.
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

/**
 * One withdrawal record. type is "alipay", "bank" or "paypal"; status is 0 failed (reason says
 * why), 1 processing or 2 done; addtime is in seconds.
 */
public class WithdrawListModel {

    private String type;
    private int status;
    private String reason;
    private String name;
    private long addtime;
    private String money;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getAddtime() {
        return addtime;
    }

    public void setAddtime(long addtime) {
        this.addtime = addtime;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    /**
     * Loads one page of withdrawal records, 10 per page. Success passes a List of
     * WithdrawListModel; a server error and a network failure both call OnFaildeCallback.
     */
    public void withdrawList(Activity context, int page, OnNewResponseListener<List<WithdrawListModel>> listener) {
        // Config.url is read on each call, so a base address replaced by the start screens is
        // used.
        String getUrl = Config.url + "/api/user/withdrawList";
        // The body is the JSON object {"page": page, "limit": 10}.
        Map<String, Integer> map2 = new HashMap<>();
        map2.put("page", page);
        map2.put("limit", 10);
        JSONObject jsonObject = new JSONObject(map2);
        KLGo klGo = new KLGo();
        klGo.post(context, getUrl, jsonObject, new JsonCallback() {
            @Override
            public void onSuccess(Response<com.alibaba.fastjson.JSON> response) {
                // errorCode is compared as text, so a numeric 0 and a string "0" both count as
                // success.
                Map<String, Object> map = (Map<String, Object>) response.body();
                String errorCode = map.get("errorCode").toString();
                if (errorCode.equals("0")) {/**请求成功*/
                    // A data array that cannot be parsed is caught here and neither callback runs,
                    // so the caller is left waiting.
                    try {
                        List<WithdrawListModel> list = JSON.parseArray(
                                map.get("data").toString(),
                                WithdrawListModel.class);
                        listener.OnSuccessCallback(list);
                    } catch (Exception e) {

                    }
                } else {/**返回错误*/
                    listener.OnFaildeCallback();
                }
            }

            @Override
            public void onError(Response<com.alibaba.fastjson.JSON> response) {
                // The base handler runs first, then the listener's failure callback.
                super.onError(response);
                /**网络请求错误*/
                listener.OnFaildeCallback();
            }
        });
    }

}
