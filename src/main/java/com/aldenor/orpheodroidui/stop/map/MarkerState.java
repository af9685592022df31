/*
 * A map marker that draws one of several images as its background, chosen by its state, and falls
 * back toward the normal image when a state has none. Every image setter and every state change
 * recomputes the current image and reapplies the size, so these calls can come in any order. The
 * visited image is derived from the normal image each time the normal image is set. The size
 * either wraps the image or is the image's pixel size times the inherited scale, which updateSize
 * refreshes.
 */
package com.aldenor.orpheodroidui.stop.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;

/**
 * Marker drawn from images: one per state (normal, focus, focus-near, near). A state without its
 * own image falls back to a close one, and finally to the normal image. The already-visited image
 * is the normal image darkened, as MarkerAuto darkens its colours.
 */
public class MarkerState extends Marker {

    /**
     * Red, green and blue are multiplied by 0.7, so a channel of 200 becomes 140; alpha is
     * multiplied likewise, which makes the visited image darker and partly see-through.
     */
    private static final float visitedColorFactor = 0.7f;
    private static final float visitedAlphaFactor = 0.7f;

    private enum State {NORMAL, ALREADY_VISITED, FOCUS, NEAR, FOCUS_NEAR}

    private Bitmap imageNormal, imageFocus, imageFocusNear, imageNear, alreadyVisitedBitmap;
    private State state = State.NORMAL;

    /**
     * When true the marker keeps the size of its image; otherwise it follows the map scale.
     */
    private boolean sizeAuto = false;

    public MarkerState(Context context) {
        super(context);
        // The inherited text is cleared so that only the image shows.
        setText("");
    }

    public void setSizeAuto(boolean sizeAuto) {
        this.sizeAuto = sizeAuto;
        // The new sizing rule applies at once to the current image.
        applySize();
    }

    public Bitmap getImageNormal() {
        return imageNormal;
    }

    public Bitmap getAlreadyVisitedBitmap() {
        return alreadyVisitedBitmap;
    }

    public void setImageNormal(Bitmap bitmap) {
        imageNormal = bitmap;
        // The visited image is rebuilt from each new normal image, so the two stay in step; a null
        // normal image gives a null visited image.
        alreadyVisitedBitmap = darken(bitmap);
        refreshImage();
    }

    public void setImageFocus(Bitmap bitmap) {
        imageFocus = bitmap;
        refreshImage();
    }

    public void setImageFocusNear(Bitmap bitmap) {
        imageFocusNear = bitmap;
        refreshImage();
    }

    public void setImageNear(Bitmap bitmap) {
        imageNear = bitmap;
        refreshImage();
    }

    public void setStateNormal() {
        setState(State.NORMAL);
    }

    public void setStateAlreadyVisited() {
        setState(State.ALREADY_VISITED);
    }

    public void setStateFocus() {
        setState(State.FOCUS);
    }

    public void setStateNear() {
        setState(State.NEAR);
    }

    public void setStateFocusNear() {
        setState(State.FOCUS_NEAR);
    }

    @Override
    public void updateSize(float scale) {
        // applySize runs after the base marker's update and reads the inherited scale.
        super.updateSize(scale);
        applySize();
    }

    private void setState(State state) {
        this.state = state;
        refreshImage();
    }

    private Bitmap currentImage() {
        switch (state) {
            case ALREADY_VISITED:
                return firstOf(alreadyVisitedBitmap, imageNormal);
            case FOCUS:
                return firstOf(imageFocus, imageNormal);
            case NEAR:
                return firstOf(imageNear, imageNormal);
            case FOCUS_NEAR:
                // The focus-near state tries its own image, then the focus image, then the near
                // image, then the normal image; for example, with only the focus and normal images
                // set, the focus image shows.
                return firstOf(imageFocusNear, firstOf(imageFocus, firstOf(imageNear, imageNormal)));
            default:
                return imageNormal;
        }
    }

    private static Bitmap firstOf(Bitmap bitmap, Bitmap fallback) {
        return bitmap != null ? bitmap : fallback;
    }

    private void refreshImage() {
        Bitmap image = currentImage();
        // A null image clears the background.
        setBackground(image == null ? null : new BitmapDrawable(getResources(), image));
        applySize();
    }

    private void applySize() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // A marker not yet added to a parent has no layout params, so sizing waits for a later
        // call.
        if (lp == null) {
            return;
        }
        Bitmap image = currentImage();
        // With no image there is nothing to measure, so the marker wraps its content in that case
        // too.
        if (sizeAuto || image == null) {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            // Worked example: a 40×60 image at scale 1.5 gets a size of 60×90 pixels.
            lp.width = Math.round(image.getWidth() * scale);
            lp.height = Math.round(image.getHeight() * scale);
        }
        // Setting the params back requests a new layout with the new size.
        setLayoutParams(lp);
    }

    private static Bitmap darken(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ColorMatrix matrix = new ColorMatrix();
        matrix.setScale(visitedColorFactor, visitedColorFactor, visitedColorFactor, visitedAlphaFactor);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        // ARGB_8888 keeps an alpha channel for the reduced alpha, whatever the source bitmap's
        // config.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }
}
