/*
 * Stand-in for AndroidSwipeLayout's SwipeLayout (com.daimajia.swipe), which no registry here serves.
 * The first child is the bottom view, laid out under the right edge; the last child is the surface.
 * Dragging the surface to the left past half the bottom view's width opens the row, so that the
 * bottom view shows; a shorter drag, or close(), puts the surface back.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {
    private static final int CLOSED = 0, MOVING = 1, OPEN = 2;

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private int status = CLOSED;
    private boolean dragging;
    private float downX, downY, startOffset;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void removeAllSwipeListener() {
        listeners.clear();
    }

    public void close() {
        if (status == CLOSED) {
            return;
        }
        for (SwipeListener listener : listeners) {
            listener.onStartClose(this);
        }
        // The surface jumps back at once in this stub, whereas the library's close() slides it
        // back with an animation and reports onClose only when the slide ends.
        surface().setTranslationX(0);
        status = CLOSED;
        for (SwipeListener listener : listeners) {
            listener.onClose(this);
        }
    }

    private void open() {
        surface().setTranslationX(-getChildAt(0).getWidth());
        if (status != OPEN) {
            status = OPEN;
            for (SwipeListener listener : listeners) {
                listener.onOpen(this);
            }
        }
    }

    private View surface() {
        return getChildAt(getChildCount() - 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return drag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        drag(ev);
        return true;
    }

    /**
     * Follows a horizontal drag of the surface; returns whether one is under way.
     */
    private boolean drag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = surface().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    if (status == CLOSED && dx < 0) {
                        status = MOVING;
                        for (SwipeListener listener : listeners) {
                            listener.onStartOpen(this);
                        }
                    }
                    float offset = Math.max(-getChildAt(0).getWidth(), Math.min(0, startOffset + dx));
                    surface().setTranslationX(offset);
                    for (SwipeListener listener : listeners) {
                        listener.onUpdate(this, (int) offset, 0);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    for (SwipeListener listener : listeners) {
                        // This stub always passes 0 for both release velocities, while the
                        // library's SwipeLayout passes the horizontal and vertical speeds of the
                        // finger that its drag helper measured.
                        listener.onHandRelease(this, 0, 0);
                    }
                    if (surface().getTranslationX() < -getChildAt(0).getWidth() / 2f) {
                        open();
                    } else {
                        close();
                    }
                }
                break;
        }
        return dragging;
    }
}
