package com.aldenor.orpheodroidui.stop.map.tileview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.qozix.tileview.TileView;

import java.util.ArrayList;
import java.util.List;

/**
 * The TileView of the map and zoom stops. The image is fitted and centred in the centre rect
 * when one is set, else in the view above offsetBottom (the part a bottom panel covers). Listeners
 * hear of each scale change.
 */
public class MyTileView extends TileView {

    public interface ScaleChangedListener {
        void onScaleChanged(float newScale, float oldScale);
    }

    private final List<ScaleChangedListener> scaleChangedListeners = new ArrayList<>();
    private Rect centerRect;
    private int offsetBottom;

    public MyTileView(Context context) {
        super(context);
    }

    public MyTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyTileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Empties the view before it is loaded again: detail levels, markers and scale listeners.
     */
    public void reset() {
        clearDetailLevels();
        getMarkerLayout().removeAllViews();
        // Listeners go too, so a reloaded map never notifies the markers of the previous one.
        scaleChangedListeners.clear();
    }

    public void registerForScaleChanged(ScaleChangedListener listener) {
        scaleChangedListeners.add(listener);
    }

    public Rect getCenterRect() {
        return centerRect;
    }

    public void setCenterRect(Rect centerRect) {
        this.centerRect = centerRect;
        // Setting the same scale again lets the view place the image against the new area.
        setScale(getScale());
    }

    public int getOffsetBottom() {
        return offsetBottom;
    }

    public void setOffsetBottom(int offsetBottom) {
        this.offsetBottom = offsetBottom;
        // Same as setCenterRect: the current scale is re-applied against the new area.
        setScale(getScale());
    }

    /**
     * Slides to scale with the image point (x, y), in pixels at scale 1, at the top of the
     * viewport and in its middle horizontally.
     */
    public void slideToAndCenterHorizontalWithScale(float x, float y, float scale) {
        Rect viewport = getViewport();
        slideToScaleAndPlace(scale, x, y, viewport.exactCenterX(), viewport.top);
    }

    @Override
    protected Rect getViewport() {
        if (centerRect != null) {
            // A copy, so callers changing the returned Rect never alter centerRect.
            return new Rect(centerRect);
        }
        // Clamped at 0, so a bottom offset taller than the view gives an empty area, not a
        // negative height.
        return new Rect(0, 0, getWidth(), Math.max(0, getHeight() - offsetBottom));
    }

    @Override
    protected void onScaleChanged(float newScale, float oldScale) {
        super.onScaleChanged(newScale, oldScale);
        // Iterates over a copy so a listener may register, or reset the list, during the callback.
        for (ScaleChangedListener listener : new ArrayList<>(scaleChangedListeners)) {
            listener.onScaleChanged(newScale, oldScale);
        }
    }
}
