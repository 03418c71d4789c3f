/*
 * Stores the server node list in a local Sugar ORM table, one row per node keyed by the unique it
 * field, and keeps it current. saveDbNode rebuilds the table from a full reply, upgateDbState
 * applies a reply of deletions and creations, ping writes a measured latency into stored rows from
 * a worker thread, and upgateDbnodesRecommendedFree fetches dynamic lists, saves some and hands
 * others to MainActivity statics. saveDbNode resets collect to 0, while the other writers keep the
 * stored value, either by loading the row or by reading collectOf before the save.
 */
package com.obmetro.kl.model;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.lzy.okgo.model.Response;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.tools.Config;
import com.obmetro.kl.tools.KLGo;
import com.obmetro.kl.tools.PingNet;
import com.obmetro.kl.tools.PingNetEntity;
import com.orm.SugarRecord;
import com.orm.dsl.Unique;
import com.orm.query.Select;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GetSecondNodeModel extends SugarRecord {

    /**
     * Filled from the JSON key node_ip; ping looks rows up by this value.
     */
    @JSONField(name = "node_ip")
    String ip;
    int port;
    /**
     * Read from the JSON key country_id despite the field name.
     */
    @JSONField(name = "country_id")
    int state;
    /**
     * Any instance built through the no-arg constructor starts at 55. saveDbNode and upgateDbState
     * pass a random value through the full constructor instead, so only nodes parsed and saved by
     * upgateDbnodesRecommendedFree keep 55 when the reply has no ping key.
     */
    int ping= 55;

    private String name;
    private String country_zh;
    private String vip_name;
    @JSONField(name = "is_free")
    int free;

    @JSONField(name = "node_class")
    int nlass;

    /**
     * Server node id taken from the JSON key id and unique in the table. SugarRecord keeps its own
     * row id apart from it, and collectOf and the delete lookup in upgateDbState match on this
     * field.
     */
    @Unique
    @JSONField(name = "id")
    int it;
    String info;
    @JSONField(name = "is_rabbit")
    int rabbit;

    /**
     * Favourite flag, 0 when not set; saveDbNode writes 0 for every row, the other writers carry
     * the stored value forward.
     */
    int collect;

    public GetSecondNodeModel() {
    }

    /**
     * Argument order differs from field order: it comes first, then port, name and ip, and ping
     * sits between nlass and info. Callers pass many ints in a row, so a swapped argument still
     * compiles.
     */
    public GetSecondNodeModel(int it,int port, String name, String ip, String country_zh, String vip_name,int state ,int free,int nlass,int ping,String info,int rabbit,int collect) {
        this.port = port;
        this.it = it;
        this.ip = ip;
        this.name = name;
        this.country_zh = country_zh;
        this.vip_name = vip_name;
        this.state = state;
        this.free = free;
        this.nlass = nlass;
        this.ping = ping;
        this.info = info;
        this.rabbit=rabbit;
        this.collect = collect;
    }

    public int getCollect() {
        return collect;
    }

    public void setCollect(int collect) {
        this.collect = collect;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getVip_name() {
        return vip_name;
    }

    public void setVip_name(String vip_name) {
        this.vip_name = vip_name;
    }

    public int getNlass() {
        return nlass;
    }

    public int getPing() {
        return ping;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    public void setNlass(int nlass) {
        this.nlass = nlass;
    }

    public int getIt() {
        return it;
    }

    public void setIt(int it) {
        this.it = it;
    }

    public int getRabbit() {
        return rabbit;
    }

    public void setRabbit(int rabbit) {
        this.rabbit = rabbit;
    }

    public String getName() {
        return name;
    }

    public int getFree() {
        return free;
    }

    public void setFree(int free) {
        this.free = free;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getCountry_zh() {
        return country_zh;
    }

    public void setCountry_zh(String country_zh) {
        this.country_zh = country_zh;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Replaces the whole table with the reply's nodes array. Expects response to be a JSON object
     * whose nodes value is an array; without that key map.get returns null and toString throws,
     * after the table has already been cleared. Every row is written with collect 0, so all
     * favourites are reset.
     */
    public void saveDbNode(String response) {
        SugarRecord.deleteAll(GetSecondNodeModel.class);
        if (SugarRecord.listAll(GetSecondNodeModel.class).size() != 0) {
            SugarRecord.deleteAll(GetSecondNodeModel.class);
        }
        HashMap<String, Object> map = JSON.parseObject(response, HashMap.class);
        List<GetSecondNodeModel> second_nodes = JSON.parseArray(map.get("nodes").toString(), GetSecondNodeModel.class);
        for (int i = 0; i < second_nodes.size(); i++) {
            // Each row gets its own random ping from nextInt(200), a value from 0 to 199, until
            // ping replaces it with a measurement.
            new GetSecondNodeModel(second_nodes.get(i).getIt(),second_nodes.get(i).getPort(), second_nodes.get(i).getName(), second_nodes.get(i).getIp(), second_nodes.get(i).getCountry_zh(), second_nodes.get(i).getVip_name(),second_nodes.get(i).getState(),second_nodes.get(i).getFree(),second_nodes.get(i).getNlass(),new Random().nextInt(200),second_nodes.get(i).getInfo(),second_nodes.get(i).getRabbit(),0).save();
        }
    }


    /**
     * Applies a delta reply where nodes is an object holding delete_nodes and create_nodes arrays.
     * Deletions run first, so a node listed in both ends up stored but loses its favourite:
     * collectOf finds no row after the delete and returns 0. For example, node 7 with collect 1 in
     * both lists is deleted, then saved again with collect 0.
     */
    public void upgateDbState(String response) {
        HashMap<String, Object> map = JSON.parseObject(response, HashMap.class);
        HashMap<String, Object> map2 = JSON.parseObject(map.get("nodes").toString(), HashMap.class);
        List<GetSecondNodeModel> delete_nodes = JSON.parseArray(map2.get("delete_nodes").toString(), GetSecondNodeModel.class);
        for (int i = 0; i < delete_nodes.size(); i++) {
            // Only the it of each deleted entry is used; every stored row with that value is
            // removed.
            List<GetSecondNodeModel> checkIsExit = Select.from(GetSecondNodeModel.class).where("it = " + delete_nodes.get(i).getIt()).list();
            for (int j = 0; j < checkIsExit.size(); j++) {
                checkIsExit.get(j).delete();
            }
        }
        List<GetSecondNodeModel> create_nodes = JSON.parseArray(map2.get("create_nodes").toString(), GetSecondNodeModel.class);
        for (int i = 0; i < create_nodes.size(); i++) {
            // Created nodes get a random placeholder ping and keep the stored favourite flag.
            new GetSecondNodeModel(create_nodes.get(i).getIt(),create_nodes.get(i).getPort(), create_nodes.get(i).getName(), create_nodes.get(i).getIp(), create_nodes.get(i).getCountry_zh(), create_nodes.get(i).getVip_name(), create_nodes.get(i).getState(), create_nodes.get(i).getFree(),create_nodes.get(i).getNlass(),new Random().nextInt(200),create_nodes.get(i).getInfo(),create_nodes.get(i).getRabbit(),collectOf(create_nodes.get(i).getIt())).save();
        }
    }

    /**
     * The stored favourite flag of node it, 0 when it is not stored. Saves replace the row with
     * the same "it", so whoever saves a node copy sets this on it first.
     */
    public static int collectOf(int it) {
        List<GetSecondNodeModel> rows = SugarRecord.find(GetSecondNodeModel.class, "it = ?", String.valueOf(it));
        return rows.size() == 0 ? 0 : rows.get(0).getCollect();
    }

     /**
      * Measures the latency to ip on a new thread per call and returns at once, so callers see the
      * stored ping change later. The result goes into every row whose ip matches, since several
      * nodes can share one address.
      */
     void ping(String ip) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PingNetEntity pingNetEntity = new PingNetEntity(ip, 1, 1000, new StringBuffer());
                // 进行ping
                PingNetEntity re = PingNet.ping(pingNetEntity);
                // The ping time text is always numeric: PingNet leaves FAILED_TIME when the host
                // does not answer.
                Double d = Double.parseDouble(re.getPingTime());
                // intValue truncates, so a ping time of 37.8 is stored as 37.
                int s = d.intValue();
                List<GetSecondNodeModel> node = SugarRecord.find(GetSecondNodeModel.class,"ip = ?", ip);
                // No stored row has this address, for example when it was removed while the ping
                // ran, so nothing is written.
                if (node.size()==0){
                     return;
                }
                for (int i = 0; i < node.size(); i++) {
                    node.get(i).setPing(s);
                    node.get(i).save();
                }
            }
        }).start();
    }


    /**
     * Fetches the dynamic node lists. Free and not-recommended lists go into MainActivity statics;
     * free and recommended nodes are saved without clearing the table first. A reply without
     * "data" and a transport error call OnFaildeCallback.
     */
    public void upgateDbnodesRecommendedFree(Activity activity, OnNewResponseListener onNewResponseListener) {
        // The request goes through KLGo.post with activity, and the reply arrives in onSuccess as
        // the map built by JsonCallback.convertResponse.
        String url_node = Config.url + "/api/node/dynamicNodeData";
        new  KLGo().post(activity,url_node, new JsonCallback() {
            @Override
            public void onSuccess(Response<JSON> response) {
                final Map<String, Object> map = (Map<String, Object>) response.body();
                final Map<String, Object> map2 = (Map<String, Object>) map.get("data");
                if (map2 == null) {
                    onNewResponseListener.OnFaildeCallback();
                    return;
                }
                // The same parsed objects are published in MainActivity.free and saved below, so
                // the static list holds the instances whose collect the loop sets.
                final List<GetSecondNodeModel> free_nodes = JSON.parseArray(map2.get("free_nodes").toString(), GetSecondNodeModel.class);
                MainActivity.free = free_nodes;
                // Not-recommended nodes are only kept in memory; they never reach the table here.
                MainActivity.not_recommended_nodes = JSON.parseArray(map2.get("not_recommended_nodes").toString(), GetSecondNodeModel.class);
                List<GetSecondNodeModel> recommended_nodes = JSON.parseArray(map2.get("recommended_nodes").toString(), GetSecondNodeModel.class);
                for (int i = 0; i < free_nodes.size(); i++) {
                    // The save replaces the stored row with the same "it", so the stored
                    // favourite flag is carried over first.
                    free_nodes.get(i).setCollect(collectOf(free_nodes.get(i).getIt()));
                    free_nodes.get(i).save();
                }
                for (int i = 0; i < recommended_nodes.size(); i++) {
                    recommended_nodes.get(i).setCollect(collectOf(recommended_nodes.get(i).getIt()));
                    recommended_nodes.get(i).save();
                }
                // Only the recommended list goes to the listener; the free list is reached through
                // MainActivity.free.
                onNewResponseListener.OnSuccessCallback(recommended_nodes);
            }

            @Override
            public void onError(Response<JSON> response) {
                // JsonCallback.onError is empty, so the failure callback below is the only
                // reaction to a transport error.
                super.onError(response);
                onNewResponseListener.OnFaildeCallback();
            }
        });
    }

}
