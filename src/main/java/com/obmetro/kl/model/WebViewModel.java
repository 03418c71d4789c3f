/*
 * Holds the app's base configuration (version details, a set of address strings and an
 * email_verify number) and fetches it. baseConfig posts to /api/baseConfig and hands a
 * fastjson-built WebViewModel to an OnNewResponseListener. The parse is the only thing that fills
 * the fields, matching setter names such as setAnn_group_addr to the server's keys; keys absent
 * from "data" leave null or 0.
 */
package com.obmetro.kl.model;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.lzy.okgo.model.Response;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.tools.Config;
import com.obmetro.kl.tools.KLGo;

import java.util.Map;

public class WebViewModel {
    /**
     * Every text field stays null when the server omits it, so readers must handle null before
     * using an address.
     */
    private String version;
    private String version_info;
    private String version_force;
    private String android_addr;
    private String subscribe_addr;
    private String code_addr;
    private String earn_addr;
    private String guide_addr;
    private String service_addr;
    private String ann_group_addr;
    private String emergency_exit;
    private String suggestion_box;
    /**
     * Held as an int, unlike the text version, so it can be compared numerically without parsing;
     * a missing key leaves 0.
     */
    private int version_int;
    /**
     * This is an int, so an absent key reads as 0.
     */
    private int email_verify;
    public int getEmail_verify() {
        return email_verify;
    }

    public void setEmail_verify(int email_verify) {
        this.email_verify = email_verify;
    }
    /**
     * version_force is a String here, unlike the int fields, so fastjson turns a numeric JSON
     * value into its text.
     */
    public String getVersion_force() {
        return version_force;
    }

    public void setVersion_force(String version_force) {
        this.version_force = version_force;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion_info() {
        return version_info;
    }

    public void setVersion_info(String version_info) {
        this.version_info = version_info;
    }

    public String getAndroid_addr() {
        return android_addr;
    }

    public void setAndroid_addr(String android_addr) {
        this.android_addr = android_addr;
    }

    public String getSubscribe_addr() {
        return subscribe_addr;
    }

    public void setSubscribe_addr(String subscribe_addr) {
        this.subscribe_addr = subscribe_addr;
    }

    public String getCode_addr() {
        return code_addr;
    }

    public void setCode_addr(String code_addr) {
        this.code_addr = code_addr;
    }

    public String getEarn_addr() {
        return earn_addr;
    }

    public void setEarn_addr(String earn_addr) {
        this.earn_addr = earn_addr;
    }

    public String getGuide_addr() {
        return guide_addr;
    }

    public void setGuide_addr(String guide_addr) {
        this.guide_addr = guide_addr;
    }

    public String getService_addr() {
        return service_addr;
    }

    public void setService_addr(String service_addr) {
        this.service_addr = service_addr;
    }

    public String getAnn_group_addr() {
        return ann_group_addr;
    }

    public void setAnn_group_addr(String ann_group_addr) {
        this.ann_group_addr = ann_group_addr;
    }

    public String getEmergency_exit() {
        return emergency_exit;
    }

    public void setEmergency_exit(String emergency_exit) {
        this.emergency_exit = emergency_exit;
    }

    public String getSuggestion_box() {
        return suggestion_box;
    }

    public void setSuggestion_box(String suggestion_box) {
        this.suggestion_box = suggestion_box;
    }

    public int getVersion_int() {
        return version_int;
    }

    public void setVersion_int(int version_int) {
        this.version_int = version_int;
    }
    /**
     * Sends no body. On errorCode "0" a new WebViewModel is parsed from "data" and passed on.
     * Other codes, parse failures and transport errors call OnFaildeCallback.
     */
    public void baseConfig(Activity activity, OnNewResponseListener listener){
        String url =Config.url+"/api/baseConfig";

        KLGo klGo=new KLGo();

        // Uses the KLGo post overload without a JSON body, the same one TouristModel.init and
        // logout use.
        klGo.post(activity, url,  new JsonCallback() {
            @Override
            public void onSuccess(Response<JSON> response) {
                Map<String,Object> map=(Map<String, Object>) response.body();
                // This is the same text comparison the other models use: a numeric 0 becomes "0"
                // through toString and passes.
                if(!map.get("errorCode").toString().equals("0")){
                    listener.OnFaildeCallback();
                }else{
                    try {
                        // A parse failure calls OnFaildeCallback in the catch below.
                        WebViewModel webViewModel=JSON.parseObject(map.get("data").toString(), WebViewModel.class);
                        // A new object reaches the listener, and the instance baseConfig is called
                        // on keeps its own fields, so an empty WebViewModel can make the call.
                        listener.OnSuccessCallback(webViewModel);
                    }catch (Exception e){
                        listener.OnFaildeCallback();
                    }
                }


            }

            @Override
            public void onError(Response<JSON> response) {
                super.onError(response);
                // Transport errors and server failures reach the same no-argument callback, so the
                // listener cannot tell them apart.
                listener.OnFaildeCallback();
            }
        });
    }

}
