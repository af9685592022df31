package com.aldenor.orpheodroidutils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

/**
 * A ScrollView laid over another view (a gallery behind its transparent top): a gesture that
 * starts over that view is also handed to it, so it can be swiped sideways while the scroll view
 * keeps the vertical scroll.
 */
public class DispatchScrollView extends ScrollView {

    private View viewToDispatchTouchEvent;
    /**
     * Decided on ACTION_DOWN and kept for the whole gesture, so later moves reach the target even
     * outside its bounds.
     */
    private boolean dispatching;

    public DispatchScrollView(Context context) {
        super(context);
    }

    public DispatchScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewToDispatchTouchEvent(View view) {
        this.viewToDispatchTouchEvent = view;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View target = viewToDispatchTouchEvent;
        // A view inside this one gets its events the normal way.
        if (target != null && !isInside(target)) {
            int[] here = new int[2];
            int[] there = new int[2];
            getLocationOnScreen(here);
            target.getLocationOnScreen(there);
            // A copy, so shifting it leaves the event this view handles unchanged; recycled below.
            MotionEvent event = MotionEvent.obtain(ev);
            // From this view's coordinates into the target's, both measured on screen.
            event.offsetLocation(here[0] - there[0], here[1] - there[1]);
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Only a down inside the shown target starts dispatching; a gesture that begins
                // elsewhere never reaches it.
                dispatching = target.isShown() && event.getX() >= 0 && event.getX() < target.getWidth()
                        && event.getY() >= 0 && event.getY() < target.getHeight();
            }
            if (dispatching) {
                target.dispatchTouchEvent(event);
            }
            event.recycle();
        }
        // This view always handles the event too, whatever the target did with its copy.
        return super.dispatchTouchEvent(ev);
    }

    private boolean isInside(View view) {
        // True when the view is a descendant of this one.
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == this) {
                return true;
            }
        }
        return false;
    }
}
