/*
 * Stand-in for PhotoView's com.github.chrisbanes.photoview.OnSingleFlingListener (PhotoView is
 * not served by Maven Central). Only what this project calls.
 */
package com.github.chrisbanes.photoview;

import android.view.MotionEvent;

/**
 * Told of a one-finger fling on the image.
 */
public interface OnSingleFlingListener {
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
