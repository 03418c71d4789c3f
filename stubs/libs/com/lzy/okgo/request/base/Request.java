/*
 * Stand-in for the OkGo 3 HTTP library, which no registry here serves: the base of a request.
 * execute() hands it to OkHttp asynchronously. HTTP 404 and status >= 500 go to onError without
 * reading the body; any other reply is converted on the worker thread and goes to onSuccess, or
 * to onError if the conversion throws.
 */
package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.utils.HttpUtils;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;

public abstract class Request<T, R extends Request> {

    protected final String url;
    protected Object tag;
    // The common headers are copied when the request is built.
    protected final HttpHeaders headers = OkGo.getInstance().getCommonHeaders();

    public Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R headers(String key, String value) {
        headers.put(key, value);
        return (R) this;
    }

    /** Sets the method and body of the OkHttp request. */
    protected abstract void method(okhttp3.Request.Builder builder);

    public void execute(final Callback<T> callback) {
        HttpUtils.runOnUiThread(() -> callback.onStart(this));
        okhttp3.Request request;
        try {
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(url).tag(tag);
            for (Map.Entry<String, String> e : headers.headersMap.entrySet()) {
                builder.header(e.getKey(), e.getValue());
            }
            method(builder);
            request = builder.build();
        } catch (RuntimeException e) {
            deliver(callback, new Response<T>(null, e, null), false);
            return;
        }
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, new Response<T>(null, e, null), false);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response raw) {
                int code = raw.code();
                if (code == 404 || code >= 500) {
                    raw.close();
                    deliver(callback, new Response<T>(null, new IOException("HTTP " + code + " " + raw.message()), raw), false);
                    return;
                }
                try {
                    T body = callback.convertResponse(raw);
                    deliver(callback, new Response<T>(body, null, raw), true);
                } catch (Throwable t) {
                    deliver(callback, new Response<T>(null, t, raw), false);
                } finally {
                    raw.close();
                }
            }
        });
    }

    private void deliver(final Callback<T> callback, final Response<T> response, final boolean success) {
        HttpUtils.runOnUiThread(() -> {
            if (success) callback.onSuccess(response);
            else callback.onError(response);
            callback.onFinish();
        });
    }
}
