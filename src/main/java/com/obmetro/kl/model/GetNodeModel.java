/*
 * Keeps a local table, through Sugar ORM, of the countries the server reports, storing only those
 * whose is_free is not 1. saveDbState replaces the whole table from a full list. upgateDbState
 * applies a change set that removes listed countries and writes new or changed ones. Both read a
 * JSON string whose countrys key holds the payload, and rows are matched on the unique it column,
 * which fastjson fills from the id key.
 */
package com.obmetro.kl.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Table
public class GetNodeModel extends SugarRecord {

    @JSONField(name = "id")
    @Unique
    int it;
    String country_zh;
    int is_free;
    int sort;

    public GetNodeModel() {
    }

    public GetNodeModel(int it, String country_zh, int is_free, int sort) {
        this.it = it;
        this.country_zh = country_zh;
        this.is_free = is_free;
        this.sort = sort;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getIt() {
        return it;
    }

    public void setIt(int it) {
        this.it = it;
    }

    public String getCountry_zh() {
        return country_zh;
    }

    public void setCountry_zh(String country_zh) {
        this.country_zh = country_zh;
    }

    public int getIs_free() {
        return is_free;
    }

    public void setIs_free(int is_free) {
        this.is_free = is_free;
    }

    /**
     * Clears every row first, so afterwards the table reflects only this payload. The size check
     * only skips deleteAll when the table is already empty.
     */
    public void saveDbState(String data){
        List<GetNodeModel> listDb = listAll(GetNodeModel.class);
        if (listDb.size()!=0) {
            deleteAll(GetNodeModel.class);
        }
        /**JSON2Map*/
        Map<String, Object> map = JSON.parseObject(data, HashMap.class);
        // Here countrys must be an array. For example,
        // [{"id":5,"country_zh":...,"is_free":0,"sort":2}] yields one model with it 5 and sort 2.
        String dt2 = map.get("countrys").toString();
        List<GetNodeModel> list = JSON.parseArray(dt2, GetNodeModel.class);

        /**写入非免费的国家*/
        for(int k=0; k<list.size(); k++) {
            // Entries with is_free equal to 1 are skipped, so they never reach the table. Any
            // other value, including 0, is stored.
            if (list.get(k).getIs_free()!=1) {
                GetNodeModel state = new GetNodeModel(
                        list.get(k).getIt(),
                        list.get(k).getCountry_zh(),
                        list.get(k).getIs_free(),
                        list.get(k).getSort());
                state.save();
            }
        }
    }
    /**
     * Unlike saveDbState, countrys here is an object holding delete_countrys and create_countrys
     * arrays, and the table is not cleared first. All deletions run before any writes.
     */
    public void upgateDbState(String data){
        /**JSON2Map*/
        Map<String, Object> map = JSON.parseObject(data, HashMap.class);
        String dt2 = map.get("countrys").toString();
        Map<String, Object> map2 = JSON.parseObject(dt2, HashMap.class);

        List<GetNodeModel> listDelete = JSON.parseArray(map2.get("delete_countrys").toString(), GetNodeModel.class);
        /**删除对应的国家*/
        for(int i=0; i<listDelete.size(); i++) {
            // Matches rows on the it column, passing the server id as a string. The unique
            // constraint allows at most one row, but the loop deletes whatever find returns.
            List<GetNodeModel> list = find(GetNodeModel.class,
                    "it = ?", listDelete.get(i).getIt()+"");
            for(int k=0; k<list.size(); k++) {
                list.get(k).delete();
            }
        }
        List<GetNodeModel> listChange = JSON.parseArray(map2.get("create_countrys").toString(), GetNodeModel.class);
        /**批量写入/覆盖*/
        for(int i=0; i<listChange.size(); i++) {
            // The same is_free filter as saveDbState applies, so an entry with is_free 1 is not
            // written here. An existing row for it stays unless it is also listed in
            // delete_countrys.
            if (listChange.get(i).getIs_free()!=1) {
                GetNodeModel state = new GetNodeModel(
                        listChange.get(i).getIt(),
                        listChange.get(i).getCountry_zh(),
                        listChange.get(i).getIs_free(),
                        listChange.get(i).getSort());
                state.save();
            }
        }
    }

}
