/*
 * Stand-in for PhotoView's com.github.chrisbanes.photoview.PhotoViewAttacher (PhotoView is not
 * served by Maven Central), written for the members this project calls: it makes any ImageView
 * zoomable with a pinch or a double tap and lets a zoomed image be dragged.
 */
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

public class PhotoViewAttacher implements View.OnTouchListener, ViewTreeObserver.OnPreDrawListener {

    private final ImageView imageView;
    /** Places the image at scale 1 according to the scale type. */
    private final Matrix baseMatrix = new Matrix();
    /** The user's zoom and drag on top of the base placement. */
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];

    private ScaleType scaleType = ScaleType.FIT_CENTER;
    private boolean zoomable = true;
    private float minimumScale = 1f;
    private float maximumScale = 3f;
    private OnScaleChangedListener onScaleChangeListener;
    private OnSingleFlingListener onSingleFlingListener;

    /** What the base placement was computed for, to notice a new image or a new size. */
    private Drawable placedDrawable;
    private int placedWidth, placedHeight, placedDrawableWidth, placedDrawableHeight;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        if (!(imageView instanceof PhotoView)) {
            imageView.setScaleType(ScaleType.MATRIX);
        }
        imageView.setOnTouchListener(this);
        imageView.getViewTreeObserver().addOnPreDrawListener(this);
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                zoomMatrix.postTranslate(-dx, -dy);
                apply();
                // At an edge a sideways drag goes back to the parent (a pager).
                if (Math.abs(dx) > Math.abs(dy) && !canScrollHorizontally(dx > 0 ? 1 : -1)) {
                    allowParentIntercept(true);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The stub does not scroll the image after a fling. The image moves only while it
                // is dragged, whereas the library keeps a released zoomed image moving with the
                // fling's velocity.
                return onSingleFlingListener != null && e2 != null && e2.getPointerCount() == 1
                        && onSingleFlingListener.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return imageView.performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zooms in half way to the maximum, or back to 1 when already zoomed.
                float scale = getScale();
                // The stub's double tap toggles between scale 1 and the midpoint of 1 and the
                // maximum (2 with the default maximum of 3). The library instead steps through its
                // minimum, medium (default 1.75) and maximum scales.
                float target = scale > 1.01f ? 1f : (1f + maximumScale) / 2f;
                zoomBy(target / scale, e.getX(), e.getY());
                return true;
            }
        });
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ScaleType scaleType) {
        if (scaleType != null && scaleType != ScaleType.MATRIX && scaleType != this.scaleType) {
            this.scaleType = scaleType;
            placedDrawable = null;
            imageView.invalidate();
        }
    }

    public boolean isZoomable() {
        return zoomable;
    }

    /**
     * Turning zoom off puts the image back at scale 1.
     */
    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        if (!zoomable) {
            zoomMatrix.reset();
            apply();
        }
    }

    public void setMinimumScale(float minimumScale) {
        // The value is stored unchecked here, whereas the library checks it against the medium and
        // maximum scales and throws IllegalArgumentException when they are out of order.
        this.minimumScale = minimumScale;
    }

    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        this.onScaleChangeListener = listener;
    }

    public void setOnSingleFlingListener(OnSingleFlingListener listener) {
        this.onSingleFlingListener = listener;
    }

    /**
     * The zoom relative to the scale-type placement, about the centre of the view.
     */
    public void setScale(float scale) {
        // The scale is taken as given, with no check against the minimum and maximum. The library
        // throws IllegalArgumentException for a scale outside that range.
        zoomMatrix.setScale(scale, scale, imageView.getWidth() / 2f, imageView.getHeight() / 2f);
        apply();
    }

    public float getScale() {
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!zoomable || imageView.getDrawable() == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            allowParentIntercept(false);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onPreDraw() {
        Drawable drawable = imageView.getDrawable();
        int width = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int height = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        if (drawable != null && (drawable != placedDrawable || width != placedWidth || height != placedHeight
                || drawable.getIntrinsicWidth() != placedDrawableWidth || drawable.getIntrinsicHeight() != placedDrawableHeight)) {
            placedDrawable = drawable;
            placedWidth = width;
            placedHeight = height;
            placedDrawableWidth = drawable.getIntrinsicWidth();
            placedDrawableHeight = drawable.getIntrinsicHeight();
            placeImage(drawable, width, height);
            zoomMatrix.reset();
            apply();
        }
        return true;
    }

    boolean canScrollHorizontally(int direction) {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return false;
        }
        int width = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        return direction > 0 ? rect.right > width + 0.5f : rect.left < -0.5f;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        float target = Math.max(minimumScale, Math.min(maximumScale, scale * factor));
        float applied = target / scale;
        zoomMatrix.postScale(applied, applied, focusX, focusY);
        apply();
        if (onScaleChangeListener != null) {
            onScaleChangeListener.onScaleChange(applied, focusX, focusY);
        }
    }

    private void placeImage(Drawable drawable, int width, int height) {
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        baseMatrix.reset();
        if (dw <= 0 || dh <= 0 || width <= 0 || height <= 0) {
            return;
        }
        RectF source = new RectF(0, 0, dw, dh);
        RectF view = new RectF(0, 0, width, height);
        switch (scaleType) {
            case CENTER:
                baseMatrix.postTranslate((width - dw) / 2f, (height - dh) / 2f);
                break;
            case CENTER_CROP: {
                float scale = Math.max(width / dw, height / dh);
                baseMatrix.postScale(scale, scale);
                baseMatrix.postTranslate((width - dw * scale) / 2f, (height - dh * scale) / 2f);
                break;
            }
            case CENTER_INSIDE: {
                float scale = Math.min(1f, Math.min(width / dw, height / dh));
                baseMatrix.postScale(scale, scale);
                baseMatrix.postTranslate((width - dw * scale) / 2f, (height - dh * scale) / 2f);
                break;
            }
            case FIT_XY:
                baseMatrix.setRectToRect(source, view, Matrix.ScaleToFit.FILL);
                break;
            case FIT_START:
                baseMatrix.setRectToRect(source, view, Matrix.ScaleToFit.START);
                break;
            case FIT_END:
                baseMatrix.setRectToRect(source, view, Matrix.ScaleToFit.END);
                break;
            default:
                baseMatrix.setRectToRect(source, view, Matrix.ScaleToFit.CENTER);
                break;
        }
    }

    /**
     * Keeps the image on screen (centred when smaller than the view), then draws it.
     */
    private void apply() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            int width = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
            int height = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
            zoomMatrix.postTranslate(correction(rect.left, rect.right, width), correction(rect.top, rect.bottom, height));
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        imageView.setImageMatrix(drawMatrix);
    }

    private static float correction(float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            return (size - length) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    private RectF getDisplayRect() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(zoomMatrix);
        matrix.mapRect(rect);
        return rect;
    }

    private void allowParentIntercept(boolean allow) {
        ViewParent parent = imageView.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(!allow);
        }
    }
}
