package com.obmetro.kl.tools;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.lzy.okgo.OkGo;
import com.obmetro.kl.activity.StartPageActivity;
import com.obmetro.kl.model.JsonCallback;

import org.json.JSONObject;

/**
 * Posts to the API with the user's token header, tagged with the calling activity. The token is
 * read from StartPageActivity.token at call time.
 */
public class KLGo {

    public KLGo() {
    }

    public void post(Activity activity, String url, JsonCallback callback) {
        OkGo.<JSON>post(url)
                .tag(activity)
                .headers("token", StartPageActivity.token)
                .execute(callback);
    }

    public void post(Activity activity, String url, JSONObject body, JsonCallback callback) {
        OkGo.<JSON>post(url)
                .tag(activity)
                .headers("token", StartPageActivity.token)
                .upJson(body)
                .execute(callback);
    }
}
