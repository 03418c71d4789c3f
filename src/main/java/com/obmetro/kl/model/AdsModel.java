/*
 * Stores ad entries (image and link) as Sugar ORM rows and fetches them for display. ads() hands
 * any locally stored rows to the listener at once, then posts to /api/ads through KLGo and reports
 * the server list or a failure. One call can therefore fire the listener twice.
 */
package com.obmetro.kl.model;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.lzy.okgo.model.Response;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.tools.Config;
import com.obmetro.kl.tools.KLGo;
import com.orm.SugarRecord;

import java.util.List;
import java.util.Map;

/*广告model，本地缓存的列表先回调，再请求服务器*/
public class AdsModel extends SugarRecord {
    String img;
    String url;

    /**
     * Sugar ORM rebuilds stored rows through this empty constructor.
     */
    public AdsModel() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public AdsModel(String url, String img) {
        this.url = url;
        this.img = img;
    }

    public void ads(final Activity activityContext, final OnNewResponseListener callBackDataListener) {
        final KLGo klGo = new KLGo();
        final List<AdsModel> lists = AdsModel.listAll(AdsModel.class);
        // With no cached rows the early callback is skipped, and only the server result reaches
        // the listener.
        if (lists.size() != 0){
            callBackDataListener.OnSuccessCallback(lists);
        }
        klGo.post(activityContext, Config.url + "/api/ads", new JsonCallback() {

            @Override
            public void onSuccess(Response<JSON> response) {
                Map<String, Object> maplist = (Map<String, Object>) response.body();
                String error_code = maplist.get("errorCode").toString();
                // errorCode is compared as text; anything but "0" counts as a failure.
                if (!error_code.equals("0")) {
                    callBackDataListener.OnFaildeCallback();
                } else {
                    try {
                        // The server list is passed on but not saved here. A parse error calls
                        // OnFaildeCallback.
                        List<AdsModel> lists = JSON.parseArray(maplist.get("data").toString(), AdsModel.class);
                        callBackDataListener.OnSuccessCallback(lists);
                    } catch (Exception e) {
                        callBackDataListener.OnFaildeCallback();
                        return;
                    }
                }
            }

            @Override
            public void onError(Response<JSON> response) {
                // HTTP-level errors end here as a failure callback, after JsonCallback's own
                // onError handling.
                super.onError(response);
                callBackDataListener.OnFaildeCallback();
            }
        });


    }

}
