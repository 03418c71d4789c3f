package com.obmetro.kl.model;

/**
 * A label with an icon resource, used for the withdrawal method choices.
 */
public class FirstNodeModel {
    private String name;
    private int res;

    public FirstNodeModel(String name, int res) {
        this.name = name;
        this.res = res;
    }

    public String getName() {
        return name;
    }

    public int getRes() {
        return res;
    }
}
