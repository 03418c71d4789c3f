/*
 * Sends a password change: the current and new passwords go as a JSON body to /api/password/reset
 * through KLGo. The listener gets the string "ok" on errorCode "0" and a bare failure otherwise.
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

public class ChangePasswdModel {
    /****
     * 密码重置
     */
    public void XiuGaiPasswd(Activity activity, String passwd, String newpasswd, final OnNewResponseListener onNewResponseListener) {
        KLGo go = new KLGo();
        String url = Config.url + "/api/password/reset";
        // The body is {"passwd": old, "newpasswd": new}, with both strings passed through as
        // given.
        Map<String, String> param = new HashMap<>();
        param.put("passwd", passwd);
        param.put("newpasswd", newpasswd);

        go.post(activity, url, new JSONObject(param), new JsonCallback() {
            @Override
            public void onSuccess(Response<JSON> response) {
                Map<String, Object> maplist = (Map<String, Object>) response.body();
                String error_code = maplist.get("errorCode").toString();
                if (!error_code.equals("0")) {
                    onNewResponseListener.OnFaildeCallback();
                } else {
                    onNewResponseListener.OnSuccessCallback("ok");
                }
            }

            // Network errors also end in OnFaildeCallback, so the caller cannot tell them apart
            // from a server refusal.
            @Override
            public void onError(Response<JSON> response) {
                super.onError(response);
                onNewResponseListener.OnFaildeCallback();
            }
        });
    }
}
