/*
 * Carries the invite data the server returns and fetches it. inviteInfo posts to
 * /api/invite/inviteInfo with the saved login token and, on errorCode "0", parses "data" into a
 * new ShareModel for the listener, while other codes and transport errors call OnFaildeCallback.
 */
package com.obmetro.kl.model;

import com.alibaba.fastjson.JSON;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.obmetro.kl.activity.StartPageActivity;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.tools.Config;

import java.util.Map;

public class ShareModel {
    /**
     * 邀请码
     */
    String invitation;
    /**
     * 二维码链接
     */
    String inviteUrl;
    /**
     * 背景图
     */
    String imageBg;

    public String getInvitation() {
        return invitation;
    }

    public void setInvitation(String invitation) {
        this.invitation = invitation;
    }

    public String getInviteUrl() {
        return inviteUrl;
    }

    public void setInviteUrl(String inviteUrl) {
        this.inviteUrl = inviteUrl;
    }

    public String getImageBg() {
        return imageBg;
    }

    public void setImageBg(String imageBg) {
        this.imageBg = imageBg;
    }
    public void inviteInfo(OnNewResponseListener onResponseListener) {
        final String url = Config.url + "/api/invite/inviteInfo";
        // Posts through OkGo directly rather than KLGo, with no body and with
        // StartPageActivity.token, as it stands at call time, in a token header; the tag lets
        // OkGo.cancelTag(this) cancel the request.
        OkGo.<JSON>post(url).headers("token", StartPageActivity.token).tag(this).execute(new JsonCallback() {
            public void onSuccess(Response<JSON> response) {

                Map<String, Object> map = (Map<String, Object>) response.body();
                if (!map.get("errorCode").toString().equals("0")) {
                    onResponseListener.OnFaildeCallback();
                } else {
                    try {
                        // fastjson binds invitation, inviteUrl and imageBg by their setter names;
                        // this instance stays unchanged.
                        ShareModel shareModel = JSON.parseObject(map.get("data").toString(),ShareModel.class);
                        onResponseListener.OnSuccessCallback(shareModel);
                    } catch (Exception e) {
                    }
                }


            }

            @Override
            public void onError(Response<JSON> response) {
                super.onError(response);
                onResponseListener.OnFaildeCallback();

            }
        });
    }
}
