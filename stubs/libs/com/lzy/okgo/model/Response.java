/*
 * Stand-in for the OkGo 3 HTTP library, which no registry here serves: the outcome of a request,
 * the converted body on success or the exception on error, with the raw OkHttp response if any.
 */
package com.lzy.okgo.model;

import okhttp3.Headers;

public class Response<T> {

    private final T body;
    private final Throwable exception;
    private final okhttp3.Response rawResponse;

    public Response(T body, Throwable exception, okhttp3.Response rawResponse) {
        this.body = body;
        this.exception = exception;
        this.rawResponse = rawResponse;
    }

    public T body() {
        return body;
    }

    /** The HTTP status, or -1 when no response arrived. */
    public int code() {
        return rawResponse == null ? -1 : rawResponse.code();
    }

    public String message() {
        if (rawResponse != null) return rawResponse.message();
        return exception == null ? null : exception.getMessage();
    }

    public Headers headers() {
        return rawResponse == null ? null : rawResponse.headers();
    }
}
