/*
 * Stand-in for PhotoView's com.github.chrisbanes.photoview.OnScaleChangedListener (PhotoView is
 * not served by Maven Central). Only what this project calls.
 */
package com.github.chrisbanes.photoview;

/**
 * Told of each scale step of a pinch or double tap: the factor applied and its focus point.
 */
public interface OnScaleChangedListener {
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
