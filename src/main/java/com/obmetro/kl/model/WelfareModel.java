/*
 * Posts the device number to /api/initV6 and, on errorCode "0", passes the reply's "data" as text
 * to an OnNewResponseListener; any other code and transport errors call OnFaildeCallback.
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

public class WelfareModel {
    public void GetWelfareModel(Activity activity, OnNewResponseListener onResponseListener){
        String url =Config.url+"/api/initV6";
        Map<String,Object> dataMap=new HashMap<String,Object>();
        // Config.device_num is read at call time and is the only body field sent.
        dataMap.put("device_no",Config.device_num);
        JSONObject object=new JSONObject(dataMap);
        KLGo klGo=new KLGo();

        klGo.post(activity, url,object,  new JsonCallback() {
            @Override
            public void onSuccess(Response<JSON> response) {
                Map<String,Object> map=(Map<String, Object>) response.body();
                // errorCode is compared as text, so a numeric 0 from the server passes as "0".
                if(!map.get("errorCode").toString().equals("0")){
                    onResponseListener.OnFaildeCallback();
                }else{
                    try {
                        // An exception here, for example a missing "data", calls OnFaildeCallback.
                        onResponseListener.OnSuccessCallback(map.get("data").toString());
                    }catch (Exception e){
                        onResponseListener.OnFaildeCallback();
                    }
                }


            }

            @Override
            public void onError(Response<JSON> response) {
                super.onError(response);
                // The failure callback carries no detail, so server and network failures look the
                // same to the listener.
                onResponseListener.OnFaildeCallback();
            }
        });
    }
}
