/*
 * Holds one group of exclusive nodes (an id, country_zh and its list of ExclusiveNodeModel
 * entries) and sends the server requests that fetch and change those nodes. Each request method
 * posts to a path under Config.url through a new KLGo. It then reads the response body as a map
 * and branches on its errorCode string: "0" means success, while any other code or a transport
 * error goes to the listener's failure callback. The list fetch returns parsed groups through
 * OnNewResponseListener. The per-node actions send a node_id body and report through
 * OnReturnResponseListener, passing the server's msg on failure.
 */
package com.obmetro.kl.model;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.lzy.okgo.model.Response;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.inter.OnReturnResponseListener;
import com.obmetro.kl.tools.Config;
import com.obmetro.kl.tools.KLGo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * fastjson builds instances of this class from the list response through the no-argument
 * constructor and the setters, matching JSON keys to property names.
 */
public class ExclusiveNodeListModel {
    private int id;
    private String country_zh;
    /**
     * This field has no access modifier, unlike the others, but fastjson still fills it from the
     * nodes key through setNodes.
     */
    List<ExclusiveNodeModel> nodes;

    public ExclusiveNodeListModel() {
    }

    public ExclusiveNodeListModel(int id, String country_zh, List<ExclusiveNodeModel> nodes) {
        this.id = id;
        this.country_zh = country_zh;
        this.nodes = nodes;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCountry_zh() {
        return country_zh;
    }

    public void setCountry_zh(String country_zh) {
        this.country_zh = country_zh;
    }

    public List<ExclusiveNodeModel> getNodes() {
        return nodes;
    }

    public void setNodes(List<ExclusiveNodeModel> nodes) {
        this.nodes = nodes;
    }

    /**
     * Posts with no body and, when errorCode is "0", parses the data value as a JSON array of
     * ExclusiveNodeListModel and hands the whole list to OnSuccessCallback. The fields of the
     * instance it is called on are neither read nor changed.
     */
    public void GetExclusiveNodeListModel(Activity context, OnNewResponseListener listener) {
        String getUrl = Config.url + "/api/node/exclusiveNodeData";
        KLGo klGo = new KLGo();
        klGo.post(context, getUrl, new JsonCallback() {
            @Override
            public void onSuccess(Response<JSON> response) {
                Map<String, Object> map = (Map<String, Object>) response.body();
                // The body must carry errorCode. Because its string form is compared, a numeric 0
                // and a string "0" both count as success.
                String errorCode = map.get("errorCode").toString();
                if (errorCode.equals("0")) {/**请求成功*/
                    try {
                        // toString on the fastjson value gives back JSON text for parseArray. For
                        // example, [{"id":3,"country_zh":...,"nodes":[...]}] yields one group with
                        // id 3 and its nodes parsed as ExclusiveNodeModel.
                        List<ExclusiveNodeListModel> list = JSON.parseArray(
                                map.get("data").toString(),
                                ExclusiveNodeListModel.class);
                        listener.OnSuccessCallback(list);
                    } catch (Exception e) {

                    }
                } else {/**返回错误*/
                    // A non-zero errorCode is reported without any message, the same as a
                    // transport error.
                    listener.OnFaildeCallback();
                }
            }

            @Override
            public void onError(Response<JSON> response) {
                // The superclass handler runs first, then the listener gets the same no-argument
                // failure as for a server refusal, so the two cases look alike to the caller.
                super.onError(response);
                /**网络请求错误*/
                listener.OnFaildeCallback();
            }
        });
    }

    /**
     * Asks the server to add node nodeId as exclusive. On success the listener receives an empty
     * string rather than any part of the response.
     */
    public void addExclusiveNode(Activity context, int nodeId, OnReturnResponseListener listener) {
        String getUrl = Config.url + "/api/node/addExclusiveNode";
        Map<String,Integer> map2 = new HashMap<>();
        map2.put("node_id",nodeId);
        // A single JSON object built from map2, so the body is {"node_id": n}.
        JSONObject jsonObject = new JSONObject(map2);
        KLGo klGo = new KLGo();
        // freeExclusiveNode, unbindExclusiveNode and bindExclusiveNode repeat this request and
        // reply pattern exactly and differ only in the path under /api/node/.
        klGo.post(context, getUrl, jsonObject, new JsonCallback() {
            @Override
            public void onSuccess(Response<com.alibaba.fastjson.JSON> response) {
                Map<String, Object> map = (Map<String, Object>) response.body();
                String errorCode = map.get("errorCode").toString();
                if (errorCode.equals("0")) {/**请求成功*/
                    try {
                        listener.OnSuccessCallback("");
                    } catch (Exception e) {

                    }
                } else {/**返回错误*/
                    // On a non-zero errorCode the server's msg text is passed on as the failure
                    // reason, so the body must then include msg.
                    String msg = map.get("msg").toString();
                    listener.OnFaildeCallback(msg);
                }
            }

            @Override
            public void onError(Response<com.alibaba.fastjson.JSON> response) {
                // A transport failure has no server msg, so the listener gets a fixed message
                // instead.
                super.onError(response);
                /**网络请求错误*/
                listener.OnFaildeCallback("网络不稳定，请稍后再试哦");
            }
        });
    }

    /**
     * Same body and reply handling as addExclusiveNode, posted to freeExclusiveNode.
     */
    public void freeExclusiveNode(Activity context, int nodeId, OnReturnResponseListener listener) {
        String getUrl = Config.url + "/api/node/freeExclusiveNode";
        Map<String,Integer> map2 = new HashMap<>();
        map2.put("node_id",nodeId);
        JSONObject jsonObject = new JSONObject(map2);
        KLGo klGo = new KLGo();
        klGo.post(context, getUrl, jsonObject, new JsonCallback() {
            @Override
            public void onSuccess(Response<com.alibaba.fastjson.JSON> response) {
                Map<String, Object> map = (Map<String, Object>) response.body();
                String errorCode = map.get("errorCode").toString();
                if (errorCode.equals("0")) {/**请求成功*/
                    try {
                        listener.OnSuccessCallback("");
                    } catch (Exception e) {

                    }
                } else {/**返回错误*/
                    String msg = map.get("msg").toString();
                    listener.OnFaildeCallback(msg);
                }
            }

            @Override
            public void onError(Response<com.alibaba.fastjson.JSON> response) {
                super.onError(response);
                /**网络请求错误*/
                listener.OnFaildeCallback("网络不稳定，请稍后再试哦");
            }
        });
    }

    /**
     * Same flow, posted to unbindExclusiveNode.
     */
    public void unbindExclusiveNode(Activity context, int nodeId, OnReturnResponseListener listener) {
        String getUrl = Config.url + "/api/node/unbindExclusiveNode";
        Map<String,Integer> map2 = new HashMap<>();
        map2.put("node_id",nodeId);
        JSONObject jsonObject = new JSONObject(map2);
        KLGo klGo = new KLGo();
        klGo.post(context, getUrl, jsonObject, new JsonCallback() {
            @Override
            public void onSuccess(Response<com.alibaba.fastjson.JSON> response) {
                Map<String, Object> map = (Map<String, Object>) response.body();
                String errorCode = map.get("errorCode").toString();
                if (errorCode.equals("0")) {/**请求成功*/
                    try {
                        listener.OnSuccessCallback("");
                    } catch (Exception e) {

                    }
                } else {/**返回错误*/
                    String msg = map.get("msg").toString();
                    listener.OnFaildeCallback(msg);
                }
            }

            @Override
            public void onError(Response<com.alibaba.fastjson.JSON> response) {
                super.onError(response);
                /**网络请求错误*/
                listener.OnFaildeCallback("网络不稳定，请稍后再试哦");
            }
        });
    }

    /**
     * Same flow, posted to bindExclusiveNode.
     */
    public void bindExclusiveNode(Activity context, int nodeId, OnReturnResponseListener listener) {
        String getUrl = Config.url + "/api/node/bindExclusiveNode";
        Map<String,Integer> map2 = new HashMap<>();
        map2.put("node_id",nodeId);
        JSONObject jsonObject = new JSONObject(map2);
        KLGo klGo = new KLGo();
        klGo.post(context, getUrl, jsonObject, new JsonCallback() {
            @Override
            public void onSuccess(Response<com.alibaba.fastjson.JSON> response) {
                Map<String, Object> map = (Map<String, Object>) response.body();
                String errorCode = map.get("errorCode").toString();
                if (errorCode.equals("0")) {/**请求成功*/
                    try {
                        listener.OnSuccessCallback("");
                    } catch (Exception e) {

                    }
                } else {/**返回错误*/
                    String msg = map.get("msg").toString();
                    listener.OnFaildeCallback(msg);
                }
            }

            @Override
            public void onError(Response<com.alibaba.fastjson.JSON> response) {
                super.onError(response);
                /**网络请求错误*/
                listener.OnFaildeCallback("网络不稳定，请稍后再试哦");
            }
        });
    }

    /**
     * Unlike the other node actions, success parses data as one ExclusiveNodeModel object and
     * passes that model, not an empty string, to OnSuccessCallback.
     */
    public void checkExclusiveNode(Activity context, int nodeId, OnReturnResponseListener listener) {
        String getUrl = Config.url + "/api/node/checkExclusiveNode";
        Map<String,Integer> map2 = new HashMap<>();
        map2.put("node_id",nodeId);
        JSONObject jsonObject = new JSONObject(map2);
        KLGo klGo = new KLGo();
        klGo.post(context, getUrl, jsonObject, new JsonCallback() {
            @Override
            public void onSuccess(Response<com.alibaba.fastjson.JSON> response) {
                Map<String, Object> map = (Map<String, Object>) response.body();
                String errorCode = map.get("errorCode").toString();
                if (errorCode.equals("0")) {/**请求成功*/
                    try {
                        ExclusiveNodeModel model = JSON.parseObject(map.get("data").toString(),ExclusiveNodeModel.class);
                        listener.OnSuccessCallback(model);
                    } catch (Exception e) {

                    }
                } else {/**返回错误*/
                    String msg = map.get("msg").toString();
                    listener.OnFaildeCallback(msg);
                }
            }

            @Override
            public void onError(Response<com.alibaba.fastjson.JSON> response) {
                super.onError(response);
                /**网络请求错误*/
                listener.OnFaildeCallback("网络不稳定，请稍后再试哦");
            }
        });
    }

}
