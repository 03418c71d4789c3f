/*
 * Stand-in for the PopupLayout library, which no registry here serves: shows a given view in a
 * popup dialog, at the bottom by default or at the centre, optionally with rounded corners.
 * A tap outside closes it.
 */
package com.codingending.popuplayout;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

public class PopupLayout {

    public static final int POSITION_CENTER = 1;
    private static final int POSITION_BOTTOM = 0;

    private final Dialog dialog;
    private final FrameLayout container;
    private final float density;
    private int width = -1;
    private boolean useRadius;

    private PopupLayout(Context context, View view) {
        density = context.getResources().getDisplayMetrics().density;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        container = new FrameLayout(context);
        container.setClipToOutline(true);
        container.addView(view);
        dialog.setContentView(container);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static PopupLayout init(Context context, View view) {
        return new PopupLayout(context, view);
    }

    /** Width of the popup, in dp when inDp is true, else in pixels. */
    public void setWidth(int width, boolean inDp) {
        this.width = inDp ? (int) (width * density + 0.5f) : width;
    }

    public void setUseRadius(boolean useRadius) {
        this.useRadius = useRadius;
    }

    public void show() {
        show(POSITION_BOTTOM);
    }

    public void show(int position) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(useRadius ? 12 * density : 0);
        container.setBackground(background);
        Window window = dialog.getWindow();
        window.setGravity(position == POSITION_CENTER ? Gravity.CENTER : Gravity.BOTTOM);
        int w = width > 0 ? width : position == POSITION_CENTER
                ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        window.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
