/*
 * Stand-in for the NewbieGuide library, which no registry here serves: one page of a guide, a
 * layout shown over a dimmed screen with the highlighted views left clear.
 */
package com.app.hubert.guide.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GuidePage {

    private final List<View> highLights = new ArrayList<>();
    private int layoutRes;

    public static GuidePage newInstance() {
        return new GuidePage();
    }

    public GuidePage addHighLight(View view) {
        if (view != null) highLights.add(view);
        return this;
    }

    public GuidePage setLayoutRes(int resId) {
        layoutRes = resId;
        return this;
    }

    public List<View> getHighLights() {
        return highLights;
    }

    public int getLayoutRes() {
        return layoutRes;
    }
}
