/*
 * Represents one level group inside FansListModel.classData: the level number and name, total and
 * today figures, and the FansDataModel entries for that level. It only holds data, which fastjson
 * fills through the setters while parsing a FansListModel.
 */
package com.obmetro.kl.model;

import java.util.List;

public class FansModel{

    /**
     * Filled from the data key of each level group, using the same FansDataModel type that
     * AddFansList returns page by page.
     */
    private List<FansDataModel> data;
    private int flevel;
    private String flevel_name;
    private String total_get;
    private String today_get;
    private int total_num;
    private int today_num;

    public List<FansDataModel> getData() {
        return data;
    }

    public void setData(List<FansDataModel> data) {
        this.data = data;
    }

    public int getFlevel() {
        return flevel;
    }

    public void setFlevel(int flevel) {
        this.flevel = flevel;
    }

    public String getFlevel_name() {
        return flevel_name;
    }

    public void setFlevel_name(String flevel_name) {
        this.flevel_name = flevel_name;
    }

    public String getTotal_get() {
        return total_get;
    }

    public void setTotal_get(String total_get) {
        this.total_get = total_get;
    }

    public String getToday_get() {
        return today_get;
    }

    public void setToday_get(String today_get) {
        this.today_get = today_get;
    }

    public int getTotal_num() {
        return total_num;
    }

    public void setTotal_num(int total_num) {
        this.total_num = total_num;
    }

    public int getToday_num() {
        return today_num;
    }

    public void setToday_num(int today_num) {
        this.today_num = today_num;
    }
}
