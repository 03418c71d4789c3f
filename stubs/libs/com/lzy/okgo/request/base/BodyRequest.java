/*
 * Stand-in for the OkGo 3 HTTP library, which no registry here serves: a request with a body.
 * Files make a multipart form, else a JSON object makes an application/json body, else the body
 * is an empty form.
 */
package com.lzy.okgo.request.base;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public abstract class BodyRequest<T, R extends BodyRequest> extends Request<T, R> {

    private static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");

    private String json;
    private final List<String> fileKeys = new ArrayList<>();
    private final List<File> files = new ArrayList<>();

    public BodyRequest(String url) {
        super(url);
    }

    @SuppressWarnings("unchecked")
    public R upJson(org.json.JSONObject jsonObject) {
        json = jsonObject.toString();
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R addFileParams(String key, List<File> fileList) {
        if (fileList != null) {
            for (File f : fileList) {
                fileKeys.add(key);
                files.add(f);
            }
        }
        return (R) this;
    }

    protected RequestBody body() {
        if (!files.isEmpty()) {
            MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (int i = 0; i < files.size(); i++) {
                File f = files.get(i);
                String type = URLConnection.guessContentTypeFromName(f.getName());
                mb.addFormDataPart(fileKeys.get(i), f.getName(),
                        RequestBody.create(MediaType.parse(type == null ? "application/octet-stream" : type), f));
            }
            return mb.build();
        }
        if (json != null) return RequestBody.create(JSON, json);
        return new FormBody.Builder().build();
    }
}
