/*
 * Stand-in for TileView's com.qozix.tileview.markers.MarkerLayout (TileView is not served by
 * Maven Central): the layer of a TileView that holds the markers, each placed at a point of the
 * image (in image pixels) and shifted by its anchor (a fraction of its own size).
 */
package com.qozix.tileview.markers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class MarkerLayout extends ViewGroup {

    private float scale = 1f;

    public MarkerLayout(Context context) {
        super(context);
        setClipChildren(false);
    }

    /**
     * The scale of the image under the markers: they keep their size and move with their point.
     */
    public void setScale(float scale) {
        this.scale = scale;
        requestLayout();
    }

    public View addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.x = x;
        params.y = y;
        params.anchorX = anchorX == null ? -0.5f : anchorX;
        params.anchorY = anchorY == null ? -1f : anchorY;
        addView(view, params);
        return view;
    }

    public void removeMarker(View view) {
        removeView(view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int left = (int) (params.x * scale + params.anchorX * width);
            int top = (int) (params.y * scale + params.anchorY * height);
            child.layout(left, top, left + width, top + height);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        LayoutParams params = new LayoutParams(p.width, p.height);
        params.anchorX = -0.5f;
        params.anchorY = -1f;
        return params;
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {

        public double x;
        public double y;
        public float anchorX;
        public float anchorY;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
