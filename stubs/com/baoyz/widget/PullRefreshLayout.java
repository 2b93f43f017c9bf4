// Stand-in for the PullRefreshLayout widget (not served here): pulling the content down from the top calls onRefresh.
package com.baoyz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PullRefreshLayout extends FrameLayout {
    private final int threshold;
    private final int touchSlop;
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean dragging;
    private float startY;

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = (int) (64 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * In this stub the call only records the flag, drawing nothing and running no animation,
     * unlike the PullRefreshLayout library, which shows or hides its refresh indicator.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    // The first child is the content; a pull only starts while it shows its top.
    private boolean canStartPull() {
        View content = getChildAt(0);
        return !refreshing && (content == null || !content.canScrollVertically(-1));
    }

    private void moveContent(float offset) {
        View content = getChildAt(0);
        if (content != null) {
            content.setTranslationY(offset);
        }
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && event.getY() - startY > touchSlop && canStartPull()) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No child took the touch: follow it when a pull could start.
                startY = event.getY();
                dragging = canStartPull();
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    moveContent(Math.max(0, Math.min(event.getY() - startY, 2 * threshold)) / 2);
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean pulled = dragging && event.getActionMasked() == MotionEvent.ACTION_UP
                        && event.getY() - startY >= threshold;
                dragging = false;
                moveContent(0);
                if (pulled) {
                    refreshing = true;
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
                return true;
            default:
                return dragging;
        }
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
