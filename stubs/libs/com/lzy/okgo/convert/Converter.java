/*
 * Stand-in for the OkGo 3 HTTP library, which no registry here serves: turns a raw OkHttp
 * response into the body type. Called on the worker thread.
 */
package com.lzy.okgo.convert;

public interface Converter<T> {

    T convertResponse(okhttp3.Response response) throws Throwable;
}
