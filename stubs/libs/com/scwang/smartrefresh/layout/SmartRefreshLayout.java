/*
 * Stand-in for the SmartRefreshLayout 1.0 library, which no registry here serves: a container of
 * one content view. Dragging down while the content is at its top starts a refresh; dragging up
 * while it is at its bottom starts a load-more (only when a load-more listener is set). The
 * header/footer view shows until finishRefresh/finishLoadmore.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private static final int IDLE = 0, REFRESHING = 1, LOADING = 2;

    private View header, footer;
    private OnRefreshListener onRefreshListener;
    private OnLoadmoreListener onLoadmoreListener;
    private int state = IDLE;
    private final int touchSlop;
    private final float triggerDistance;
    private float downY;
    private int dragDir; // 1 pulling down (refresh), -1 pulling up (load more), 0 none

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = 64 * getResources().getDisplayMetrics().density;
    }

    @Override
    public RefreshLayout setRefreshHeader(RefreshHeader refreshHeader) {
        header = replace(header, refreshHeader.getView(), Gravity.TOP);
        header.setVisibility(state == REFRESHING ? VISIBLE : GONE);
        return this;
    }

    @Override
    public RefreshLayout setRefreshFooter(RefreshFooter refreshFooter) {
        footer = replace(footer, refreshFooter.getView(), Gravity.BOTTOM);
        footer.setVisibility(state == LOADING ? VISIBLE : GONE);
        return this;
    }

    private View replace(View old, View view, int gravity) {
        if (old != null) removeView(old);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, gravity));
        return view;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadmoreListener(OnLoadmoreListener listener) {
        onLoadmoreListener = listener;
        return this;
    }

    /** Starts a refresh as the pull gesture does: shows the header and calls the listener. */
    public void performRefresh() {
        if (state != IDLE || onRefreshListener == null) return;
        state = REFRESHING;
        if (header != null) header.setVisibility(VISIBLE);
        onRefreshListener.onRefresh(this);
    }

    /** Starts a load-more as the pull gesture does: shows the footer and calls the listener. */
    public void performLoadmore() {
        if (state != IDLE || onLoadmoreListener == null) return;
        state = LOADING;
        if (footer != null) footer.setVisibility(VISIBLE);
        onLoadmoreListener.onLoadmore(this);
    }

    @Override
    public RefreshLayout finishRefresh() {
        if (state == REFRESHING) state = IDLE;
        if (header != null) header.setVisibility(GONE);
        return this;
    }

    @Override
    public RefreshLayout finishRefresh(int delayed) {
        postDelayed(this::finishRefresh, delayed);
        return this;
    }

    @Override
    public RefreshLayout finishRefresh(boolean success) {
        // The success argument is ignored here and the header simply hides, unlike
        // SmartRefreshLayout, which hands success on to the header so it can show a failed
        // refresh.
        return finishRefresh();
    }

    @Override
    public RefreshLayout finishLoadmore() {
        if (state == LOADING) state = IDLE;
        if (footer != null) footer.setVisibility(GONE);
        return this;
    }

    @Override
    public RefreshLayout finishLoadmore(boolean success) {
        // The success argument is ignored here as well, unlike SmartRefreshLayout, which hands it
        // on to the footer.
        return finishLoadmore();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return track(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        track(e);
        return true;
    }

    private boolean track(MotionEvent e) {
        View content = content();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = e.getY();
                dragDir = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = e.getY() - downY;
                if (dragDir == 0 && state == IDLE) {
                    if (dy > touchSlop && onRefreshListener != null && !canScroll(this, e.getX(), e.getY(), -1)) {
                        dragDir = 1;
                    } else if (dy < -touchSlop && onLoadmoreListener != null && !canScroll(this, e.getX(), e.getY(), 1)) {
                        dragDir = -1;
                    }
                }
                if (dragDir != 0 && content != null) {
                    float pulled = Math.min(Math.max(dy * dragDir, 0), triggerDistance);
                    // Only the content shifts, by half the pull and at most half of
                    // triggerDistance. The header or footer stays hidden until the refresh or
                    // load-more starts, unlike SmartRefreshLayout, which reveals the header as the
                    // finger pulls.
                    content.setTranslationY(dragDir * pulled / 2);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragDir != 0) {
                    if (content != null) content.setTranslationY(0);
                    boolean far = (e.getY() - downY) * dragDir >= triggerDistance;
                    int dir = dragDir;
                    dragDir = 0;
                    if (far && e.getActionMasked() == MotionEvent.ACTION_UP) {
                        if (dir > 0) performRefresh();
                        else performLoadmore();
                    }
                    return true;
                }
                break;
        }
        return dragDir != 0;
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer) return child;
        }
        return null;
    }

    /** Whether any view under (x, y) in v's coordinates can still scroll in direction dir. */
    private boolean canScroll(View v, float x, float y, int dir) {
        if (v != this && v.canScrollVertically(dir)) return true;
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View c = group.getChildAt(i);
                if (c.getVisibility() != VISIBLE || c == header || c == footer) continue;
                float cx = x + group.getScrollX() - c.getLeft() - c.getTranslationX();
                float cy = y + group.getScrollY() - c.getTop() - c.getTranslationY();
                if (cx >= 0 && cy >= 0 && cx < c.getWidth() && cy < c.getHeight() && canScroll(c, cx, cy, dir)) {
                    return true;
                }
            }
        }
        return false;
    }
}
