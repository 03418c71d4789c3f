/*
 * Describes an ad delivered by the server and manages its files and view counters. ads() posts to
 * /api/adLink with the token from StartPageActivity. It stores the parsed connect list in the
 * static MainActivity.connect, names each entry after the last segment of its path, starts
 * downloads and then notifies the listener. download() checks each non-web ad's UploadAdInfoModel
 * record to decide whether its file in the external cache directory can be kept or must be fetched
 * again. uploadAdInfo() sends the stored counters to /api/uploadAdInfo and, on success, saves them
 * back as zero.
 */
package com.obmetro.kl.model;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.StartPageActivity;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.tools.Config;
import com.obmetro.kl.tools.DownloadUtils;
import com.obmetro.kl.tools.Help;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 超级广告
 * */
public class AdsSuperModel {
    /**
     * ads() overwrites this with the last path segment, e.g. /ad/x.mp4 gives x.mp4.
     */
    private String name;//广告文件名称
    private int id;//广告id
    private String type;//广告类型
    private String path;//广告下载路径
    private String url;//点击广告跳转url
    private String url_type;//点击广告跳转类型
    private int second;//停留时间
    private int lowest_second;//最低停留时间
    private int h;//高度
    private int w;//宽度
    private int end_time;//结束时间
    private String position;//位置

    public String getUrl_type() {
        return url_type;
    }

    public void setUrl_type(String url_type) {
        this.url_type = url_type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public int getLowest_second() {
        return lowest_second;
    }

    public void setLowest_second(int lowest_second) {
        this.lowest_second = lowest_second;
    }

    public int getH() {
        return h;
    }

    public void setH(int h) {
        this.h = h;
    }

    public int getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;
    }

    public int getEnd_time() {
        return end_time;
    }

    public void setEnd_time(int end_time) {
        this.end_time = end_time;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void ads(final Context context, final OnNewResponseListener onNewResponseListener) {
        // The token header is read from the static StartPageActivity.token when the request is
        // built.
        OkGo.<JSON>post(Config.url + "/api/adLink")
                .tag(this)
                .headers("token", StartPageActivity.token)
                .execute(new JsonCallback() {
                             @Override
                             public void onSuccess(final Response<JSON> response) {
                                 Map<String, Object> maplist = (Map<String, Object>) response.body();
                                 Map<String, Object> dataMap = (Map<String, Object>) maplist.get("data");
                                 String error_code = maplist.get("errorCode").toString();
                                 if (!error_code.equals("0")) {
                                     onNewResponseListener.OnFaildeCallback();
                                 } else {
                                     try {
                                         // MainActivity.connect is shared state: it is replaced
                                         // here before downloads begin, so other code sees the new
                                         // list even if a later step in this block throws.
                                         MainActivity.connect = JSON.parseArray(dataMap.get("connect").toString(), AdsSuperModel.class);
                                         for (AdsSuperModel adsSuperModel : MainActivity.connect) {
                                             // Every entry, web type included, needs a path; a
                                             // missing one throws and lands in OnFaildeCallback.
                                             // The name is the text after the last slash, the same
                                             // rule download uses for adname.
                                             adsSuperModel.setName(adsSuperModel.getPath().split("/")[adsSuperModel.getPath().split("/").length - 1]);
                                         }
                                         final List<AdsSuperModel> lists = new ArrayList<>();
                                         // download receives its own copy of the list rather than
                                         // the static field itself.
                                         lists.addAll(MainActivity.connect);
                                         download(context, lists);
                                         // The listener runs once the downloads have been started,
                                         // not once they finish. Any exception in this block calls
                                         // OnFaildeCallback.
                                         onNewResponseListener.OnSuccessCallback(dataMap);
                                     } catch (Exception e) {
                                         onNewResponseListener.OnFaildeCallback();
                                     }
                                 }
                             }

                             @Override
                             public void onError(Response<JSON> response) {
                                 super.onError(response);
                                 onNewResponseListener.OnFaildeCallback();
                             }
                         }
                );

    }

    /**
     * 下载广告
     **/
    public void download(Context context, List<AdsSuperModel> lists) {
        // Only entries whose type is not "web" are checked and downloaded.
        for (int i = 0; i < lists.size(); i++) {
            if (!lists.get(i).getType().equals("web")) {
                final String adname = lists.get(i).getPath().split("/")[lists.get(i).getPath().split("/").length - 1];
                // The where clause is built by concatenating the numeric id, matched against the
                // it column of UploadAdInfoModel.
                List<UploadAdInfoModel> upAdDB = Select.from(UploadAdInfoModel.class).where("it = " + lists.get(i).getId()).list();//查看广告是否有上传的数据
                // A cached file is kept in only one case: exactly one record exists, its getOk()
                // is 1 and the file is present, e.g. id 7 with ok 1 and a.mp4 in the cache is
                // skipped. Every other case downloads again, deleting any file already present.
                if (upAdDB.size() == 1) {
                    //有基础数据为1的数据
                    if (upAdDB.get(0).getOk() == 1) {
                        if (Help.fileIsExists(context.getExternalCacheDir().getPath() + "/" + adname)) {
                            continue;//跳过这次循环
                        } else {
                            // With ok at 1 but the file gone, the counters are saved again with
                            // the last constructor argument 0, the slot that uploadAdInfo fills
                            // from getOk().
                            UploadAdInfoModel upAdInfoModel = new UploadAdInfoModel(upAdDB.get(0).getIt(), upAdDB.get(0).getPop(), upAdDB.get(0).getFinish(), upAdDB.get(0).getClick(), upAdDB.get(0).getClose(), 0);
                            upAdInfoModel.save();
                        }
                    } else {
                        //文件存在则删除
                        if (Help.fileIsExists(context.getExternalCacheDir().getPath() + "/" + adname)) {
                            Help.deleteFile(context.getExternalCacheDir().getPath() + "/" + adname);
                        }
                    }
                } else {
                    //文件存在则删除
                    if (Help.fileIsExists(context.getExternalCacheDir().getPath() + "/" + adname)) {
                        Help.deleteFile(context.getExternalCacheDir().getPath() + "/" + adname);
                    }
                }
                AdsSuperModel adsSuperModel = lists.get(i);
                //下载广告文件
                DownloadUtils dl = new DownloadUtils(context);
                String path = lists.get(i).path;
                // Paths starting with http are used as the full URL. Other paths are treated as
                // relative and appended to Config.url, e.g. /upload/a.mp4 becomes Config.url
                // followed by /upload/a.mp4.
                if (path.startsWith("http") || path.startsWith("https")) {
                    dl.downloadAPK(path, adname, adsSuperModel.getId());
                } else {
                    String url = Config.url + path;
                    dl.downloadAPK(url, adname, adsSuperModel.getId());
                }
            }
        }
    }

    //上传广告数据到服务器
    public void uploadAdInfo(final List<UploadAdInfoModel> lists, final OnNewResponseListener onNewResponseListener) {
        String url = Config.url + "/api/uploadAdInfo";
        // Each record becomes one object with ad_id and the four times counters taken from it,
        // pop, finish, click and close.
        JSONArray jsonArray = new JSONArray();
        for (UploadAdInfoModel listinfo : lists) {
            Map<String, Object> map = new HashMap<>();
            map.put("ad_id", listinfo.getIt());
            map.put("pop_times", listinfo.getPop());
            map.put("finish_times", listinfo.getFinish());
            map.put("click_times", listinfo.getClick());
            map.put("close_times", listinfo.getClose());
            JSONObject jsonObject = new JSONObject(map);
            jsonArray.put(jsonObject);
        }
        Map<String, String> data = new HashMap<>();
        // The array goes in as its string form, so the body is an object whose data value is JSON
        // text, not a nested array; e.g. one record gives {"data":"[{...}]"}.
        data.put("data", jsonArray.toString());
        JSONObject jsonData = new JSONObject(data);
        OkGo.<JSON>post(url)
                .tag(this)
                .headers("token", StartPageActivity.token)
                .upJson(jsonData)
                .execute(new JsonCallback() {
                             @Override
                             public void onSuccess(final Response<JSON> response) {
                                 Map<String, Object> maplist = (Map<String, Object>) response.body();
                                 String error_code = maplist.get("errorCode").toString();
                                 // The listener hears only failures: a non-"0" errorCode or a
                                 // network error calls OnFaildeCallback, while success updates
                                 // local records without calling it.
                                 if (!error_code.equals("0")) {
                                     onNewResponseListener.OnFaildeCallback();
                                 } else {
                                     try {
                                         for (int i = 0; i < lists.size(); i++) {
                                             // After a successful upload, each ad's record is
                                             // saved with all four counters 0 and getOk() kept. An
                                             // exception while saving stops the loop without any
                                             // callback.
                                             UploadAdInfoModel upAdInfoModel = new UploadAdInfoModel(lists.get(i).getIt(), 0, 0, 0, 0, lists.get(i).getOk());
                                             upAdInfoModel.save();
                                         }
                                     } catch (Exception e) {
                                         return;
                                     }
                                 }
                             }

                             @Override
                             public void onError(Response<JSON> response) {
                                 super.onError(response);
                                 onNewResponseListener.OnFaildeCallback();
                             }
                         }
                );

    }
}
