/*
 * Stand-in for the OkGo 3 HTTP library, which no registry here serves: a POST request.
 */
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.BodyRequest;

public class PostRequest<T> extends BodyRequest<T, PostRequest<T>> {

    public PostRequest(String url) {
        super(url);
    }

    @Override
    protected void method(okhttp3.Request.Builder builder) {
        builder.post(body());
    }
}
