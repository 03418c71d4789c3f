/*
 * Holds the payment options the server returns and sends three payment requests, each reporting
 * through an OnNewResponseListener. pay posts an amount and parses the reply's "data" into a new
 * PayModel. getPaySign posts a method and a pid and hands back the "data" text. notify posts to a
 * full URL given by the caller. Each request treats errorCode "0" as success and any other code or
 * a transport error as failure, and none of them reads the instance fields, so they can be called
 * on an empty instance.
 */
package com.obmetro.kl.model;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.lzy.okgo.model.Response;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.tools.Config;
import com.obmetro.kl.tools.KLGo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayModel {
    /**
     * fastjson fills these fields in pay by matching setter names such as setPay_type and
     * setAlipay_pic to the server's keys, underscores included; keys absent from "data" leave the
     * default null or 0.
     */
    private String pid;
    private int alipay;
    private int wechat;
    private int paypal;
    private String url;
    private String alipay_pic;
    private String wechat_pic;
    private String ysf_pic;
    private int pay_type;
    public int getPay_type() {
        return pay_type;
    }

    public void setPay_type(int pay_type) {
        this.pay_type = pay_type;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public int getAlipay() {
        return alipay;
    }

    public void setAlipay(int alipay) {
        this.alipay = alipay;
    }

    public int getWechat() {
        return wechat;
    }

    public void setWechat(int wechat) {
        this.wechat = wechat;
    }

    public int getPaypal() {
        return paypal;
    }

    public void setPaypal(int paypal) {
        this.paypal = paypal;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    public String getAlipay_pic() {
        return alipay_pic;
    }

    public void setAlipay_pic(String alipay_pic) {
        this.alipay_pic = alipay_pic;
    }

    public String getWechat_pic() {
        return wechat_pic;
    }

    public void setWechat_pic(String wechat_pic) {
        this.wechat_pic = wechat_pic;
    }

    public String getYsf_pic() {
        return ysf_pic;
    }

    public void setYsf_pic(String ysf_pic) {
        this.ysf_pic = ysf_pic;
    }
    public void pay(Activity activity, String amount, OnNewResponseListener listener){
        // This local url shadows the field of the same name, which is left unchanged.
        String url =Config.url+"/api/code/payV2";
        Map<String,String> dataMap=new HashMap<String,String>();
        dataMap.put("amount",amount);
        // The amount travels as a JSON string value, since dataMap holds only Strings.
        JSONObject object=new JSONObject(dataMap);
        KLGo klGo=new KLGo();

        klGo.post(activity, url,object,  new JsonCallback() {
            @Override
            public void onSuccess(Response<JSON> response) {
                Map<String,Object> map=(Map<String, Object>) response.body();
                // errorCode is compared as text, so a numeric 0 and the string "0" both pass,
                // because Integer 0 gives "0" through toString.
                if(!map.get("errorCode").toString().equals("0")){
                    listener.OnFaildeCallback();
                }else{
                    try {
                        // The "data" value is turned back into JSON text and parsed into a fresh
                        // PayModel; this instance is not changed.
                        PayModel payModel=JSON.parseObject(map.get("data").toString(), PayModel.class);
                        listener.OnSuccessCallback(payModel);
                    }catch (Exception e){}
                }


            }

            @Override
            public void onError(Response<JSON> response) {
                super.onError(response);
                listener.OnFaildeCallback();
            }
        });
    }
    public void getPaySign(Activity activity,String method,String pid,OnNewResponseListener listener){
        String url =Config.url+"/api/code/getPayInfo";
        Map<String,String> dataMap=new HashMap<String,String>();
        dataMap.put("method",method);
        dataMap.put("pid",pid);
        JSONObject object=new JSONObject(dataMap);
        KLGo klGo=new KLGo();

        klGo.post(activity, url,object,  new JsonCallback() {
            @Override
            public void onSuccess(Response<JSON> response) {
                Map<String,Object> map=(Map<String, Object>) response.body();
                if(!map.get("errorCode").toString().equals("0")){
                    listener.OnFaildeCallback();
                }else{
                    try {
                      // The whole "data" value is passed on in its text form, without parsing.
                      listener.OnSuccessCallback(map.get("data").toString());
                    }catch (Exception e){}
                }


            }

            @Override
            public void onError(Response<JSON> response) {
                super.onError(response);
                listener.OnFaildeCallback();
            }
        });
    }
    public void notify(Activity activity,String url,OnNewResponseListener listener){
        KLGo klGo=new KLGo();

        // Unlike pay and getPaySign, the url is used as given, without the Config.url prefix, and
        // no body is sent.
        klGo.post(activity, url,  new JsonCallback() {
            @Override
            public void onSuccess(Response<JSON> response) {
                Map<String,Object> map=(Map<String, Object>) response.body();
                if(!map.get("errorCode").toString().equals("0")){
                    listener.OnFaildeCallback();
                }else{
                    try {
                        // Success carries an empty string, so only errorCode decides the outcome.
                        listener.OnSuccessCallback("");
                    }catch (Exception e){}
                }


            }

            @Override
            public void onError(Response<JSON> response) {
                super.onError(response);
                listener.OnFaildeCallback();
            }
        });
    }
}
