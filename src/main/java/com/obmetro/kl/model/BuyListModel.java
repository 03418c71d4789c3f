/*
 * Holds one recharge or spending record and loads the list of them. transactionList posts to
 * /api/record/transaction through KLGo, parses the data array with fastjson into BuyListModel
 * objects and passes that list to the listener.
 */
package com.obmetro.kl.model;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.lzy.okgo.model.Response;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.tools.Config;
import com.obmetro.kl.tools.KLGo;

import java.util.List;
import java.util.Map;

public class BuyListModel {
    /**
     * fastjson fills these fields through the setters, so the names must match the keys of each
     * item in the server's data array, e.g. class_name and tradeno.
     */
    private String class_name;
    private String total;
    private String tradeno;
    private String unit;
    private int number;
    private long datetime;

    public String getClass_name() {
        return class_name;
    }

    public void setClass_name(String class_name) {
        this.class_name = class_name;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getTradeno() {
        return tradeno;
    }

    public void setTradeno(String tradeno) {
        this.tradeno = tradeno;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public long getDatetime() {
        return datetime;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    /***
     * 充值消费记录
     * */
    public void transactionList(Activity activityContext, final OnNewResponseListener onNewResponseListener){
        String url = Config.url + "/api/record/transaction";
        // A new KLGo is made on each call, and the given Activity is passed to its post.
        KLGo go = new KLGo();
        go.post(activityContext, url, new JsonCallback() {
            @Override
            public void onSuccess(Response<JSON> response) {
                Map<String, Object> maplist = (Map<String, Object>) response.body();
                String error_code = maplist.get("errorCode").toString();
                // Any errorCode other than the string "0" is a failure.
                if (!error_code.equals("0")) {
                    onNewResponseListener.OnFaildeCallback();
                } else {
                    // If parsing fails, the method returns without calling either callback, so the
                    // caller gets no answer in that case.
                    try {
                        List<BuyListModel> lists = JSON.parseArray(maplist.get("data").toString(), BuyListModel.class);
                        onNewResponseListener.OnSuccessCallback(lists);
                    } catch (Exception e) {
                        return;
                    }
                }
            }

            @Override
            public void onError(Response<JSON> response) {
                // HTTP-level errors reach the listener as a failure after JsonCallback's own
                // handling.
                super.onError(response);
                onNewResponseListener.OnFaildeCallback();
            }
        });
    }
}
