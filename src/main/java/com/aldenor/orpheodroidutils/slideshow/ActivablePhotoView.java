/*
 * A PhotoView that starts with zoom off and reports taps itself. While it is not zoomable, each
 * ACTION_UP fires the stored click listener and the event is consumed without reaching PhotoView.
 * A two-pointer event turns zoom on when enableZoomGesture allows it, and from then on events go
 * to PhotoView.
 */
package com.aldenor.orpheodroidutils.slideshow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.chrisbanes.photoview.PhotoView;

/**
 * Zoom is activated when a touch event has a pointer count of 2.
 * */
public class ActivablePhotoView extends PhotoView {

    protected OnClickListener mOnClickListener;
    public boolean enableZoomGesture = true;

    public ActivablePhotoView(Context context, AttributeSet attr) {
        super(context, attr);
        setZoomable(false);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        // Kept so that dispatchTouchEvent can call it directly.
        mOnClickListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() == 2 && !isZoomable()) {
           setZoomable(enableZoomGesture);
        }

        if (mOnClickListener != null && !isZoomable() && ev.getActionMasked() == MotionEvent.ACTION_UP){
            mOnClickListener.onClick(this);
        }

        return !isZoomable() || super.dispatchTouchEvent(ev);
    }
}
