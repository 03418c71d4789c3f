package com.obmetro.kl.model;

import android.graphics.drawable.Drawable;

/**
 * One row of the app list screen; selected tells whether the app goes through the proxy.
 */
public class AppInfo {
    private String name;
    private Drawable icon;
    private boolean selected;

    public AppInfo(String name, Drawable icon, boolean selected) {
        this.name = name;
        this.icon = icon;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isSelected() {
        return selected;
    }
}
