/*
 * Stand-in for the NewbieGuide library, which no registry here serves: builds and shows a guide
 * once per label (shown labels are kept in SharedPreferences). Each page's layout is laid over
 * the activity's window on a dimmed background; a tap goes to the next page or closes the guide.
 */
package com.app.hubert.guide.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.app.hubert.guide.model.GuidePage;

import java.util.ArrayList;
import java.util.List;

public class Builder {

    private static final String PREFS = "NewbieGuide";

    private final Fragment fragment;
    private final List<GuidePage> pages = new ArrayList<>();
    private String label;

    public Builder(Fragment fragment) {
        this.fragment = fragment;
    }

    public Builder setLabel(String label) {
        this.label = label;
        return this;
    }

    public Builder addGuidePage(GuidePage page) {
        pages.add(page);
        return this;
    }

    public void show() {
        Activity activity = fragment.getActivity();
        if (activity == null || activity.isFinishing() || pages.isEmpty()) return;
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The guide is shown at most once per label in this stub; the NewbieGuide library instead
        // counts shows against a settable show count and can be told to always show.
        if (prefs.getBoolean(label, false)) return;
        prefs.edit().putBoolean(label, true).apply();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        Overlay overlay = new Overlay(activity);
        decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.showPage(0);
    }

    private class Overlay extends FrameLayout {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final int[] origin = new int[2];
        private final int[] at = new int[2];
        private int index;

        Overlay(Context context) {
            super(context);
            setWillNotDraw(false);
            paint.setColor(0xB0000000);
            setClickable(true);
            setOnClickListener(v -> {
                if (index + 1 < pages.size()) showPage(index + 1);
                else ((ViewGroup) getParent()).removeView(this);
            });
        }

        void showPage(int i) {
            index = i;
            removeAllViews();
            int res = pages.get(i).getLayoutRes();
            if (res != 0) LayoutInflater.from(getContext()).inflate(res, this, true);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            path.reset();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            getLocationInWindow(origin);
            for (View v : pages.get(index).getHighLights()) {
                if (!v.isShown()) continue;
                v.getLocationInWindow(at);
                float left = at[0] - origin[0], top = at[1] - origin[1];
                // Every highlight is cut out here as a plain rectangle of the view's bounds, while
                // the library also offers circle, oval and rounded-rectangle highlights.
                path.addRect(left, top, left + v.getWidth(), top + v.getHeight(), Path.Direction.CW);
            }
            canvas.drawPath(path, paint);
        }
    }
}
