/*
 * Stores node entries as Sugar ORM rows, filled either from server JSON or through the
 * constructor. fastjson maps the keys id, country_id, node_class and is_rabbit onto it, state,
 * nlass and rabbit. savecollectNode writes a row, and deletecollectNode removes every row whose it
 * matches the given id.
 */
package com.obmetro.kl.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.orm.SugarRecord;
import com.orm.dsl.Unique;

import java.util.List;

public class CollectModel extends SugarRecord{
    @Unique
    @JSONField(name = "id")
    int it;
    private String name;
    @JSONField(name = "country_id")
    int state ;
    int is_free;
    private String node_ip;
    private String vip_name;
    int port;
    @JSONField(name = "node_class")
    int nlass;
    private String country_zh;
    private String info;
    @JSONField(name = "is_rabbit")
    int rabbit;


    public CollectModel(){}
    /**
     * Argument order differs from the field order: it, port, name, node_ip, country_zh, vip_name,
     * state, is_free, nlass, info, rabbit. Swapping two ints such as state and nlass still
     * compiles.
     */
    public CollectModel(int it, int port, String name, String node_ip, String country_zh, String vip_name, int state, int is_free, int nlass,  String info,  int rabbit) {
        this.port = port;
        this.it = it;
        this.node_ip = node_ip;
        this.name = name;
        this.country_zh = country_zh;
        this.vip_name = vip_name;
        this.state = state;
        this.is_free = is_free;
        this.nlass = nlass;
        this.info = info;
        this.rabbit = rabbit;
    }


    public int getRabbit() {
        return rabbit;
    }

    public void setRabbit(int rabbit) {
        this.rabbit = rabbit;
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

    public int getIt() {
        return it;
    }

    public void setIt(int it) {
        this.it = it;
    }

    public String getName() {
        return name;
    }

    public int getNlass() {
        return nlass;
    }

    public void setNlass(int nlass) {
        this.nlass = nlass;
    }

    public int getIs_free() {
        return is_free;
    }

    public void setIs_free(int is_free) {
        this.is_free = is_free;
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

    public String getNode_ip() {
        return node_ip;
    }

    public void setNode_ip(String node_ip) {
        this.node_ip = node_ip;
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

    public static void savecollectNode(CollectModel fav){
        fav.save();
    }

    public static void deletecollectNode(int id){
        // The id is matched as a string argument against the it column; no match deletes nothing,
        // and several matches are all deleted.
        List<CollectModel> lists = CollectModel.find(CollectModel.class,"it = ?",id+"");
        for (int i =0 ;i<lists.size();i++){
            lists.get(i).delete();
        }
    }
}
