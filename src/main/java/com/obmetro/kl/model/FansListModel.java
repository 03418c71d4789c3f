/*
 * Holds the fan summary the server returns (a fan count, a parent name and a list of FansModel
 * level groups) and fetches it. The fetch posts with no body to /api/earn/fansList through KLGo,
 * parses the data object into a new FansListModel and passes it to the listener. A non-zero
 * errorCode, a parse exception or a transport error calls the no-argument failure callback
 * instead.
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

public class FansListModel {

    private int fans_num;
    private String parent_name;
    List<FansModel> classData;

    public String getParent_name() {
        return parent_name;
    }

    public void setParent_name(String parent_name) {
        this.parent_name = parent_name;
    }

    public int getFans_num() {
        return fans_num;
    }

    public void setFans_num(int fans_num) {
        this.fans_num = fans_num;
    }

    public List<FansModel> getClassData() {
        return classData;
    }

    public void setClassData(List<FansModel> classData) {
        this.classData = classData;
    }

    /**
     * This is a method, not a constructor, because it declares a void return type. It builds a new
     * instance from the response rather than filling this one.
     */
    public void FansListModel(Activity context, OnNewResponseListener listener) {
        String getUrl = Config.url + "/api/earn/fansList";
        KLGo klGo = new KLGo();
        klGo.post(context, getUrl, new JsonCallback() {
            @Override
            public void onSuccess(Response<JSON> response) {
                Map<String, Object> map = (Map<String, Object>) response.body();
                String errorCode = map.get("errorCode").toString();
                if (errorCode.equals("0")) {/**请求成功*/
                    try {
                        // Here data is a single object, not an array, so parseObject builds one
                        // model whose classData holds the per-level FansModel entries.
                        FansListModel model = JSON.parseObject(map.get("data").toString(), FansListModel.class);
                        listener.OnSuccessCallback(model);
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
