/*
 * Base OkGo callback that turns each HTTP body into a fastjson JSON value and leaves every other
 * hook empty, so subclasses implement onSuccess and, where needed, onError.
 */
package com.obmetro.kl.model;

import com.alibaba.fastjson.JSON;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.convert.StringConvert;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.base.Request;
import com.obmetro.kl.tools.DialogUtils;

public abstract class JsonCallback implements Callback<JSON> {

    private DialogUtils loading;

    @Override
    public void onStart(Request<JSON, ? extends Request> request) {

    }

    @Override
    public void onCacheSuccess(com.lzy.okgo.model.Response<JSON> response) {

    }

    @Override
    public JSON convertResponse(okhttp3.Response response) throws Throwable {
        // The body is read to a string and the response closed before parsing; parseObject yields
        // a JSONObject, which is why callers cast body() to Map.
        String msg = new StringConvert().convertResponse(response);
        response.close();
        return JSON.parseObject(msg);
    }


    @Override
    public void onFinish() {
    }

    @Override
    public void onError(com.lzy.okgo.model.Response<JSON> response) {
    }

    @Override
    public void downloadProgress(final Progress progress) {
    }

    @Override
    public void uploadProgress(Progress progress) {
    }
}
