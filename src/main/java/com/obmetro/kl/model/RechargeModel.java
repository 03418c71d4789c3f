package com.obmetro.kl.model;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.lzy.okgo.model.Response;
import com.obmetro.kl.R;
import com.obmetro.kl.inter.OnReturnResponseListener;
import com.obmetro.kl.tools.Config;
import com.obmetro.kl.tools.KLGo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Wraps the code-redemption request. Results go to an OnReturnResponseListener, whose callbacks
 * carry the server's message text, or the network error text when the request fails.
 */
public class RechargeModel {
    // Redeems a recharge code
    public void ChongZhi(Activity activity, String code, OnReturnResponseListener onResponseListener){
        String url =Config.url+"/api/code/codepost";
        Map<String,String> dataMap=new HashMap<String,String>();
        dataMap.put("code",code);
        JSONObject object=new JSONObject(dataMap);
        KLGo klGo=new KLGo();

        klGo.post(activity, url,object,  new JsonCallback() {
            @Override
            public void onSuccess(Response<JSON> response) {
                Map<String,Object> map=(Map<String, Object>) response.body();
                if(!map.get("errorCode").toString().equals("0")){
                    // A failure passes the top-level "msg" on to the listener. A missing "msg"
                    // makes toString() throw here.
                    onResponseListener.OnFaildeCallback(map.get("msg").toString());
                }else{
                    try {
                        Map<String,String> map1=(Map<String,String>)  map.get("data");
                        // On success the message is read from data.msg, not from the top-level
                        // msg.
                        onResponseListener.OnSuccessCallback(map1.get("msg"));
                    }catch (Exception e){}
                }


            }

            // A transport error passes the network error text on to the listener.
            @Override
            public void onError(Response<JSON> response) {
                super.onError(response);
                onResponseListener.OnFaildeCallback(activity.getString(R.string.Network_Error));
            }
        });
    }
}
