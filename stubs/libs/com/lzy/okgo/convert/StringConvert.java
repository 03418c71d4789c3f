/*
 * Stand-in for the OkGo 3 HTTP library, which no registry here serves: reads the whole body as a
 * string (null when there is no body).
 */
package com.lzy.okgo.convert;

import okhttp3.ResponseBody;

public class StringConvert implements Converter<String> {

    @Override
    public String convertResponse(okhttp3.Response response) throws Throwable {
        ResponseBody body = response.body();
        return body == null ? null : body.string();
    }
}
