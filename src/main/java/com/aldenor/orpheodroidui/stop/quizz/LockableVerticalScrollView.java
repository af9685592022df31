/*
 * A vertical scroll view whose gesture handling can be switched off with setScrollingEnabled.
 * While the flag is false, onTouchEvent and onInterceptTouchEvent both answer false without
 * calling the superclass, so nothing scrolls and touches go to the children untouched.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Vertical scroll view that ignores touches while its scrolling is disabled.
 */
public class LockableVerticalScrollView extends ScrollView implements ILockableScrollView {

    private boolean scrollingEnabled = true;

    public LockableVerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Because of the short-circuit, super is never called while locked, so a drag begun then
        // leaves the scroll position unchanged.
        return scrollingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }
}
