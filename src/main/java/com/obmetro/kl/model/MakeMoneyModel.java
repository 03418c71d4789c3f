/*
 * Holds the earnings summary and loads it from the server: MakeMoney posts through KLGo, parses
 * the data object into a new MakeMoneyModel and passes it to OnNewResponseListener. The instance
 * MakeMoney is called on stays unchanged; only the listener receives the values.
 */
package com.obmetro.kl.model;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.lzy.okgo.model.Response;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.tools.Config;
import com.obmetro.kl.tools.KLGo;

import java.util.Map;

/**
 * Fastjson fills each field from the JSON key of the same name through its setter.
 */
public class MakeMoneyModel  {
    /**
     * The profit fields are doubles; a reply value that cannot be read as a number makes
     * parseObject throw, which the catch in MakeMoney reports as failure.
     */
    private double profit_total;
    private double profit;
    private double profit_month;
    private double profit_today;
    private String fans_today;
    private String withdraw_type;
    private double lowest_withdraw;

    public double getLowest_withdraw() {
        return lowest_withdraw;
    }

    public void setLowest_withdraw(double lowest_withdraw) {
        this.lowest_withdraw = lowest_withdraw;
    }

    public String getFans_today() {
        return fans_today;
    }

    public void setFans_today(String fans_today) {
        this.fans_today = fans_today;
    }

    public String getWithdraw_type() {
        return withdraw_type;
    }

    public void setWithdraw_type(String withdraw_type) {
        this.withdraw_type = withdraw_type;
    }

    public double getProfit() {
        return profit;
    }

    public void setProfit(double profit) {
        this.profit = profit;
    }

    public double getProfit_month() {
        return profit_month;
    }

    public void setProfit_month(double profit_month) {
        this.profit_month = profit_month;
    }

    public double getProfit_today() {
        return profit_today;
    }

    public void setProfit_today(double profit_today) {
        this.profit_today = profit_today;
    }

    public double getProfit_total() {
        return profit_total;
    }

    public void setProfit_total(double profit_total) {
        this.profit_total = profit_total;
    }

    /**
     * Loads the earnings summary. A non-"0" errorCode, a network error or a parse error inside try
     * reports failure.
     */
    public void MakeMoney(final Activity activity, final OnNewResponseListener onNewResponseListener){
        String url = Config.url + "/api/earn/getDataV6";
        new KLGo().post(activity,url, new JsonCallback() {
            @Override
            public void onSuccess(Response<JSON> response) {
                Map<String, Object> map = (Map<String, Object>) response.body();
                // errorCode is compared as text, so a numeric 0 and a string "0" both count as
                // success.
                if (!map.get("errorCode").toString().equals("0")) {
                    onNewResponseListener.OnFaildeCallback();
                } else {
                    try {
                        // data is turned back into JSON text and parsed again to get the typed
                        // model from the generic map.
                        MakeMoneyModel makeMoneyModel = JSON.parseObject(map.get("data").toString(), MakeMoneyModel.class);
                        onNewResponseListener.OnSuccessCallback(makeMoneyModel);
                    } catch (Exception e) {
                        onNewResponseListener.OnFaildeCallback();
                    }
                }
            }
            @Override
            public void onError(Response<JSON> response) {
                super.onError(response);
                // super.onError is empty in JsonCallback, so this listener call is the whole error
                // handling.
                onNewResponseListener.OnFaildeCallback();
            }
        });

    }
}
