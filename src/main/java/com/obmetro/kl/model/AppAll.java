/*
 * Immutable holder: the constructor sets package name, label and icon once, and only getters
 * expose them.
 */
package com.obmetro.kl.model;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

/**
 * One installed non-system app, as listed for the per-app proxy choice.
 */
public class AppAll {
    private String packageName;
    private String name;
    private Drawable icon;

    /**
     * The ApplicationInfo argument is accepted but not kept.
     */
    public AppAll(String packageName, String name, Drawable icon, ApplicationInfo applicationInfo) {
        this.packageName = packageName;
        this.name = name;
        this.icon = icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }
}
