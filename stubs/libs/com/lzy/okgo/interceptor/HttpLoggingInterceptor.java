/*
 * Stand-in for the OkGo 3 HTTP library, which no registry here serves: the logging interceptor,
 * which the app only constructs (it is never added to a client).
 */
package com.lzy.okgo.interceptor;

public class HttpLoggingInterceptor {

    public HttpLoggingInterceptor(String tag) {
    }
}
