/*
 * Start-up and session requests against Config.url. GetTourist sends device identifiers and a
 * code, then either stores a token in StartPageActivity.token and logs out, or records
 * Config.is_new and hands the token on. init, record and searchUrl report through an
 * OnNewResponseListener, and logout ignores its result. searchUrl works differently from the rest:
 * it sends a GET to Config.searchUrl with Config.url Base64-encoded in a cookie, and it reads its
 * answer from response headers, not the body.
 */
package com.obmetro.kl.model;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.obmetro.kl.activity.StartPageActivity;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.inter.OnUrlResponseListener;
import com.obmetro.kl.tools.Config;
import com.obmetro.kl.tools.KLGo;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TouristModel {
    public void GetTourist(Activity activity, String cooike, OnUrlResponseListener listener) {

        String servertUrl =Config.url+"/api/tourist";
        // The Config values are read when GetTourist is called, so later changes to them are not
        // sent.
        Map<String,Object> dataMap=new HashMap<String,Object>();
        //设备号
        dataMap.put("device_no",Config.device_num);
        dataMap.put("oaid",Config.OAID);
        dataMap.put("ssid",Config.SSID);
        dataMap.put("mac",Config.mac);
        //用户cooike
        dataMap.put("code",cooike);
        JSONObject object=new JSONObject(dataMap);
        KLGo klGo=new KLGo();
        klGo.post(activity, servertUrl,object,  new JsonCallback() {
            @Override
            public void onSuccess(Response<JSON> response) {
                Map<String,Object> map=(Map<String, Object>) response.body();
                // errorCode 1999 is reported as "0". Every other non-zero code is passed to
                // OnFaildeCallback, as init() does with its other codes.
                if(!map.get("errorCode").toString().equals("0")){
                    if(map.get("errorCode").toString().equals("1999")){
                        listener.OnSuccessCallback("0");
                    }else{
                        // Integer.parseInt throws NumberFormatException if errorCode is not
                        // integer text; errorCode 1003, for example, reaches the listener as
                        // OnFaildeCallback(1003).
                        listener.OnFaildeCallback(Integer.parseInt(map.get("errorCode").toString()));
                    }
                }else{
                    Map<String,Object>  dataMap=(Map) map.get("data");
                    // When user_info.tourist is "0", the token is stored globally before logout is
                    // called, and the caller gets only "0", not the token.
                    if (((Map)dataMap.get("user_info")).get("tourist").toString().equals("0")){
                        StartPageActivity.token=dataMap.get("token").toString();
                        // logout reports nothing back here, and the OnSuccessCallback below does
                        // not depend on its outcome.
                        logout(activity);

                        listener.OnSuccessCallback("0");

                    }else
                    {

                        Config.is_new=dataMap.get("is_new").toString();
                        // The token is passed as the raw Object from "data", not converted to a
                        // String, so the listener sees "0" in the other branches and the token
                        // only here.
                        listener.OnSuccessCallback(dataMap.get("token"));
                    }

                }
            }

            @Override
            public void onError(Response<JSON> response) {
                super.onError(response);
                // Passes the HTTP status of the response, so the listener gets an int here and a
                // server errorCode in the branch above.
                listener.OnFaildeCallback(response.code());
            }
        });
    }


    public void logout(Activity activity) {

        String servertUrl =Config.url+"/api/logout";
        KLGo klGo=new KLGo();
        // Sends no body and discards both success and error, so nothing reports whether the logout
        // worked.
        klGo.post(activity, servertUrl,  new JsonCallback() {
            @Override
            public void onSuccess(Response<JSON> response) {


            }

            @Override
            public void onError(Response<JSON> response) {
                super.onError(response);

            }
        });
    }



    public void init(Activity activity, OnNewResponseListener listener) {

        String url =Config.url+"/api/init";
        KLGo klGo=new KLGo();
        klGo.post(activity, url,  new JsonCallback() {
            @Override
            public void onSuccess(Response<JSON> response) {

                Map<String, Object> map = (Map<String, Object>) response.body();

                if (!map.get("errorCode").toString().equals("0")) {

                    if (map.get("errorCode").toString().equals("1002")) {

                        // errorCode 1002 is delivered as the String "1002" through
                        // OnSuccessCallback, while errorCode "0" delivers the token Object, so
                        // callers must tell the two apart by value.
                        listener.OnSuccessCallback("1002");
                    } else {
                        listener.OnFaildeCallback();
                    }
                } else {
                    Map<String, Object> dataMap = (Map) map.get("data");
                    Object token = dataMap.get("token");
                    listener.OnSuccessCallback(token);
                }



            }

            @Override
            public void onError(Response<JSON> response) {
                super.onError(response);
                listener.OnFaildeCallback();
            }
        });
    }

    /**
     * 上报数据
     *
     * @param onResponseListener
     */
    public void record(Activity activity, OnNewResponseListener onResponseListener) {
        String url = Config.url + "/api/ip/recordV6";
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("device_no",Config.device_num);
        JSONObject object = new JSONObject(dataMap);
        KLGo klGo = new KLGo();
        klGo.post(activity, url, object, new JsonCallback() {
            @Override
            public void onSuccess(Response<JSON> response) {

                Map<String, Object> map = (Map<String, Object>) response.body();
                // Logs the whole response body under the tag "qwe" before errorCode is checked.
                Log.i("qwe", "onSuccess: " + response.body().toString());
                if (!map.get("errorCode").toString().equals("0")) {
                    onResponseListener.OnFaildeCallback();
                } else {

                    // The "data" value is passed as text, without parsing.
                    onResponseListener.OnSuccessCallback(map.get("data").toString());
                }


            }

            @Override
            public void onError(Response<JSON> response) {
                super.onError(response);
                onResponseListener.OnFaildeCallback();
            }
        });
    }

    public void searchUrl(OnNewResponseListener onResponseListener) {
        // 获取URL字符串
        try {
            byte[] buffer = Config.url.getBytes("UTF-8");
            // Base64.DEFAULT appends a trailing newline, which trim removes before the value goes
            // into a header.
            final String encodedUrl = new String(Base64.encode(buffer, Base64.DEFAULT)).trim();
            GetRequest<JSON> request = OkGo.<JSON>get(Config.searchUrl).tag(this);
            // The encoded Config.url travels in a cookie named transit.
            request.headers("cookie", "transit="+encodedUrl);
            request.execute(new JsonCallback() {

                @Override
                public void onSuccess(Response<JSON> response) {
                    // The "transit" response header carries the result
                    String  transit=response.headers().get("transit");
                    // There are three cases. A value of "0" passes "0". A value of "-1"
                    // Base64-decodes the "exit" header and passes it prefixed with "exit=", so an
                    // exit header that decodes to X gives "exit=X". Any other value is
                    // Base64-decoded and passed as is.
                    if (transit.equals("0")){
                        onResponseListener.OnSuccessCallback("0");
                    }else if(transit.equals("-1")){
                        try {
                            String exit=response.headers().get("exit");
                            byte[] decode = Base64.decode(exit.getBytes("UTF-8"), Base64.DEFAULT);
                            onResponseListener.OnSuccessCallback("exit="+new String(decode));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }else {
                        try {
                            byte[] decode = Base64.decode(transit.getBytes("UTF-8"), Base64.DEFAULT);

                            // new String(byte[]) uses the default charset, which is UTF-8 on
                            // Android.
                            onResponseListener.OnSuccessCallback(new String(decode));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                }

                @Override
                public void onError(Response<JSON> response) {
                    super.onError(response);
                    onResponseListener.OnFaildeCallback();
                }
            });

        } catch (UnsupportedEncodingException e) {
            // getBytes("UTF-8") declares this checked exception, although every Java platform must
            // support UTF-8.
            e.printStackTrace();
        }

    }


}
