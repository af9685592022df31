/*
 * Stand-in for TileView's com.qozix.tileview.widgets.ZoomPanLayout (TileView is not served by
 * Maven Central): a layout that shows its children at the scaled size of an image, panned with
 * one finger and zoomed with two, the scale kept between the limits and the minimum that fills
 * or fits the viewport.
 */
package com.qozix.tileview.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

public class ZoomPanLayout extends ViewGroup {

    public enum MinimumScaleMode {
        /** the image covers the viewport */
        FILL,
        /** the whole image shows, centred in the viewport */
        FIT_CENTER,
        /** the whole image shows, at the top of the viewport */
        FIT_TOP
    }

    private int baseWidth;
    private int baseHeight;
    private float scale = 1f;
    private float minScaleLimit = 0f;
    private float maxScaleLimit = 1f;
    private MinimumScaleMode minimumScaleMode = MinimumScaleMode.FILL;
    private int animationDuration = 400;
    private ValueAnimator animator;

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    private boolean gesturing;

    public ZoomPanLayout(Context context) {
        this(context, null);
    }

    public ZoomPanLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomPanLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClipChildren(true);
        // Only a drag pans here. Unlike TileView's ZoomPanLayout, a fling does not carry on after
        // the finger lifts, and a double tap does not zoom.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                startGesture();
                scrollBy((int) distanceX, (int) distanceY);
                return true;
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                startGesture();
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                float imageX = (focusX + getScrollX()) / scale;
                float imageY = (focusY + getScrollY()) / scale;
                setScale(scale * detector.getScaleFactor());
                scrollTo((int) (imageX * scale - focusX), (int) (imageY * scale - focusY));
                return true;
            }
        });
    }

    /**
     * The size of the image at scale 1, in pixels.
     */
    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        setScale(scale);
    }

    public float getScale() {
        return scale;
    }

    /**
     * Kept between the limits and the minimum of the scale mode (0 gives that minimum).
     */
    public void setScale(float newScale) {
        float oldScale = scale;
        scale = constrainScale(newScale);
        if (scale != oldScale) {
            onScaleChanged(scale, oldScale);
        }
        requestLayout();
        scrollTo(getScrollX(), getScrollY());
    }

    public void setScaleLimits(float min, float max) {
        minScaleLimit = min;
        maxScaleLimit = max;
        setScale(scale);
    }

    public void setMinimumScaleMode(MinimumScaleMode mode) {
        minimumScaleMode = mode;
        setScale(scale);
    }

    public void setAnimationDuration(int duration) {
        animationDuration = duration;
    }

    /**
     * Scrolls so that the image point (x, y), in pixels at scale 1, is in the middle of the
     * viewport.
     */
    public void scrollToAndCenter(double x, double y) {
        Rect viewport = getViewport();
        scrollTo((int) (x * scale - viewport.exactCenterX()), (int) (y * scale - viewport.exactCenterY()));
    }

    /**
     * Slides, over the animation duration, to the scale at which the image point (imageX,
     * imageY) sits at the view point (viewX, viewY).
     */
    protected void slideToScaleAndPlace(float targetScale, float imageX, float imageY, float viewX, float viewY) {
        if (animator != null) {
            animator.cancel();
        }
        final float startScale = scale;
        final float endScale = constrainScale(targetScale);
        final float startImageX = (viewX + getScrollX()) / startScale;
        final float startImageY = (viewY + getScrollY()) / startScale;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(animationDuration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            setScale(startScale + (endScale - startScale) * progress);
            float x = startImageX + (imageX - startImageX) * progress;
            float y = startImageY + (imageY - startImageY) * progress;
            scrollTo((int) (x * scale - viewX), (int) (y * scale - viewY));
        });
        animator.start();
    }

    /**
     * The part of the view the image is fitted and centred in; the whole view here.
     */
    protected Rect getViewport() {
        return new Rect(0, 0, getWidth(), getHeight());
    }

    /**
     * Called when the scale changes, with the new and the previous scale.
     */
    protected void onScaleChanged(float newScale, float oldScale) {
    }

    /**
     * True while a finger pans or pinches the image.
     */
    protected boolean isGesturing() {
        return gesturing;
    }

    /**
     * Called when the fingers leave the image after a pan or a pinch.
     */
    protected void onGestureEnd() {
    }

    protected int getScaledWidth() {
        return (int) (baseWidth * scale);
    }

    protected int getScaledHeight() {
        return (int) (baseHeight * scale);
    }

    private float constrainScale(float value) {
        float min = Math.max(minScaleLimit, getMinimumScale());
        float max = Math.max(min, maxScaleLimit);
        return Math.max(min, Math.min(max, value));
    }

    private float getMinimumScale() {
        Rect viewport = getViewport();
        if (baseWidth <= 0 || baseHeight <= 0 || viewport.width() <= 0 || viewport.height() <= 0) {
            return 0f;
        }
        float widthScale = viewport.width() / (float) baseWidth;
        float heightScale = viewport.height() / (float) baseHeight;
        return minimumScaleMode == MinimumScaleMode.FILL
                ? Math.max(widthScale, heightScale) : Math.min(widthScale, heightScale);
    }

    @Override
    public void scrollTo(int x, int y) {
        Rect viewport = getViewport();
        int width = getScaledWidth();
        int height = getScaledHeight();

        // an image smaller than the viewport is centred in it (at its top for FIT_TOP)
        if (width <= viewport.width()) {
            x = -(viewport.left + (viewport.width() - width) / 2);
        } else {
            x = Math.max(-viewport.left, Math.min(width - viewport.right, x));
        }
        if (height <= viewport.height()) {
            y = minimumScaleMode == MinimumScaleMode.FIT_TOP
                    ? -viewport.top : -(viewport.top + (viewport.height() - height) / 2);
        } else {
            y = Math.max(-viewport.top, Math.min(height - viewport.bottom, y));
        }
        super.scrollTo(x, y);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setScale(scale);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidth = MeasureSpec.makeMeasureSpec(getScaledWidth(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(getScaledHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(0, 0, getScaledWidth(), getScaledHeight());
            }
        }
    }

    /**
     * Pans and pinches go to the image; a touch that stays a tap reaches the children (markers).
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean wasGesturing = gesturing;
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        if (gesturing && !wasGesturing) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        } else if (!gesturing) {
            super.dispatchTouchEvent(event);
        }

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (gesturing) {
                gesturing = false;
                onGestureEnd();
            }
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    private void startGesture() {
        if (animator != null) {
            animator.cancel();
        }
        gesturing = true;
    }
}
