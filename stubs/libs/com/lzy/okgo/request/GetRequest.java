/*
 * Stand-in for the OkGo 3 HTTP library, which no registry here serves: a GET request.
 */
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

public class GetRequest<T> extends Request<T, GetRequest<T>> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected void method(okhttp3.Request.Builder builder) {
        builder.get();
    }
}
