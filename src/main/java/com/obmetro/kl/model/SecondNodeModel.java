/*
 * Plain holder of three strings, a name, a value named singal and a VIP name, set together by the
 * constructor and replaceable through setters; no value is checked, so null is kept as given.
 */
package com.obmetro.kl.model;

public class SecondNodeModel {
    String name;
    String singal;
    String vip_name;

    public SecondNodeModel(String name,String singal,String vip_name){
        super();
        this.name=name;
        this.singal=singal;
        this.vip_name=vip_name;
    }
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSingal() {
        return singal;
    }

    public void setSingal(String singal) {
        this.singal = singal;
    }

    public String getVip_name() {
        return vip_name;
    }

    public void setVip_name(String vip_name) {
        this.vip_name = vip_name;
    }
}
