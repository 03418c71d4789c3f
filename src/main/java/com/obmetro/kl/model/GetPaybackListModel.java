/*
 * Represents one income entry as the server lists it: a type, an amount ref_get held as a double,
 * a time held as a long and a user name. It also carries a request that fetches one page of
 * entries. paybackList posts page and a page size of 15 to /api/earn/incomeList through KLGo. On
 * errorCode "0" it parses the data array into GetPaybackListModel objects for the listener. Any
 * other code, a parse exception or a transport error calls the no-argument failure callback.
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

public class GetPaybackListModel {

    private String type;
    private double ref_get;
    private long datetime;
    private String user_name;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public double getRef_get() {
        return ref_get;
    }

    public void setRef_get(double ref_get) {
        this.ref_get = ref_get;
    }

    public long getDatetime() {
        return datetime;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    /**
     * The fields of the receiving instance are not read; results come back only through the
     * listener, as a list of new instances.
     */
    public void paybackList(Activity context, int page, OnNewResponseListener listener) {
        String getUrl = Config.url + "/api/earn/incomeList";
        Map<String, Integer> map2 = new HashMap<>();
        map2.put("page", page);
        // Both values are Integers in map2, so the body carries page and limit as JSON numbers.
        // For example, page 3 sends 3 and 15, unlike the string limit that AddFansList sends.
        map2.put("limit", 15);
        JSONObject jsonObject = new JSONObject(map2);
        KLGo klGo = new KLGo();
        klGo.post(context, getUrl, jsonObject, new JsonCallback() {
            @Override
            public void onSuccess(Response<com.alibaba.fastjson.JSON> response) {
                Map<String, Object> map = (Map<String, Object>) response.body();
                String errorCode = map.get("errorCode").toString();
                if (errorCode.equals("0")) {/**请求成功*/
                    try {
                        List<GetPaybackListModel> list = JSON.parseArray(
                                map.get("data").toString(),
                                GetPaybackListModel.class);
                        listener.OnSuccessCallback(list);
                    } catch (Exception e) {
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
