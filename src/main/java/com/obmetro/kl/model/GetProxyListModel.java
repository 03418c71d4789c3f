package com.obmetro.kl.model;

import com.alibaba.fastjson.JSON;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.obmetro.kl.activity.StartPageActivity;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.tools.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * fastjson builds one instance per element of the data array through the setters. total is kept as
 * a string exactly as the server sends it.
 */
public class GetProxyListModel {

    private String email;
    private String total;
    private long reg_date;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public long getReg_date() {
        return reg_date;
    }

    public void setReg_date(long reg_date) {
        this.reg_date = reg_date;
    }

    /**
     * Takes no Activity because it does not go through KLGo. page and a fixed limit of 15 travel
     * as numbers in the JSON body.
     */
    public void proxyList(int page, OnNewResponseListener listener) {
        String getUrl = Config.url + "/api/user/proxyList";
        Map<String, Integer> map2 = new HashMap<>();
        map2.put("page", page);
        map2.put("limit", 15);
        JSONObject jsonObject = new JSONObject(map2);
        // StartPageActivity.token is read when the request is built, so the header carries
        // whatever value that field holds at the moment of the call.
        OkGo.<JSON>post(getUrl)
                .headers("token", StartPageActivity.token)
                .upJson(jsonObject)
                .tag(this)
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(Response<JSON> response) {
                        // The response handling matches the other list fetches: errorCode "0"
                        // leads to parsing data, and every other outcome leads to the no-argument
                        // failure callback.
                        Map<String, Object> map = (Map<String, Object>) response.body();
                        String errorCode = map.get("errorCode").toString();
                        if (errorCode.equals("0")) {/**请求成功*/
                            try {
                                List<GetProxyListModel> list = JSON.parseArray(
                                        map.get("data").toString(),
                                        GetProxyListModel.class);
                                listener.OnSuccessCallback(list);
                            } catch (Exception e) {
                                listener.OnFaildeCallback();
                            }
                        } else {/**返回错误*/
                            listener.OnFaildeCallback();
                        }
                    }

                    @Override
                    public void onError(Response<JSON> response) {
                        super.onError(response);
                        /**网络请求错误*/
                        listener.OnFaildeCallback();
                    }
                });
    }

}
