/*
 * Uploads the given files to /api/user/headImage as multipart parameters, each under the key
 * "image", with StartPageActivity.token as a token header. On errorCode "0" it passes the server's
 * data.path string to the listener; other codes and transport errors call OnFaildeCallback.
 */
package com.obmetro.kl.model;

import com.alibaba.fastjson.JSON;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.obmetro.kl.activity.StartPageActivity;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.tools.Config;

import java.io.File;
import java.util.List;
import java.util.Map;

public class UploaderModel {
    public void Uploader(List<File> fileList,OnNewResponseListener onResponseListener){
        String url =Config.url+"/api/user/headImage";
        OkGo.<JSON>post(url).tag(this)
                .headers("token", StartPageActivity.token)
                .addFileParams("image", fileList)
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(Response<JSON> response) {

                        Map<String,Object> map=(Map<String, Object>) response.body();
                        // data is read before errorCode is checked but is only dereferenced in the
                        // success branch, so a failure reply without data still reaches
                        // OnFaildeCallback.
                        Map<String,Object> dataMap=(Map<String, Object>) map.get("data");

                        if(!map.get("errorCode").toString().equals("0")){
                            onResponseListener.OnFaildeCallback();
                        }else{
                            String path = dataMap.get("path").toString();
                            onResponseListener.OnSuccessCallback(path);
                        }

                    }   @Override
                    public void onError(Response<JSON> response) {
                        super.onError(response);
                        onResponseListener.OnFaildeCallback();
                    }
                });
    }
}
