package com.aldenor.orpheodroidui.stop.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.ViewGroup;

import com.aldenor.orpheodroidutils.Color;
import com.aldenor.orpheodroidutils.ImageFactory;

/**
 * The user's position: a dot in the given colour with a white ring, inside a translucent circle
 * whose radius is the location accuracy in metres, drawn at the map's pixels per metre. The view
 * grows to hold the circle, and is centred on the position by its anchor.
 */
public class MarkerUserPosition extends Marker {

    private static final int DOT_SIZE_DP = 16;
    private static final int RING_WIDTH_DP = 2;
    private static final float ACCURACY_ALPHA_FACTOR = 0.2f;

    private final Paint dotPaint, ringPaint, accuracyPaint;
    private final int dotSize;
    private float accuracy;

    public MarkerUserPosition(Context context, int color) {
        super(context);
        // Converted to pixels once; it is also the view's minimum size.
        dotSize = (int) ImageFactory.convertDpToPixel(context, DOT_SIZE_DP);

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(Color.makeOpaque(color));

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ImageFactory.convertDpToPixel(context, RING_WIDTH_DP));
        ringPaint.setColor(android.graphics.Color.WHITE);

        accuracyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        accuracyPaint.setStyle(Paint.Style.FILL);
        accuracyPaint.setColor(Color.alterAlpha(Color.makeOpaque(color), ACCURACY_ALPHA_FACTOR));

        setMinWidth(dotSize);
        setMinHeight(dotSize);
    }

    /**
     * @param accuracy Radius of the location accuracy, in metres.
     */
    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
        applySize();
        invalidate();
    }

    @Override
    public void updateSize(float scale) {
        super.updateSize(scale);
        applySize();
    }

    private float accuracyRadius() {
        return (float) (accuracy * ratioMapPixelMeter * scale);
    }

    private void applySize() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Not yet in a layout: there is nothing to size. The size is applied on the next
        // setAccuracy or updateSize call.
        if (lp == null) {
            return;
        }
        // Never smaller than the dot. With accuracy 10 m, 2 map pixels per metre and scale 0.5,
        // the radius is 10 px and the view is 20 px wide.
        int size = Math.max(dotSize, (int) Math.ceil(2 * accuracyRadius()));
        lp.width = size;
        lp.height = size;
        setLayoutParams(lp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = accuracyRadius();
        // The halo is drawn only when it reaches past the dot, since a smaller one would lie under
        // it.
        if (radius > dotSize / 2f) {
            canvas.drawCircle(cx, cy, radius, accuracyPaint);
        }
        // The ring is stroked on the circle's edge. Pulling the radius in by half the stroke keeps
        // it inside dotSize: a 16 dp dot with a 2 dp ring gives a 7 dp radius and an 8 dp outer
        // edge.
        float dotRadius = dotSize / 2f - ringPaint.getStrokeWidth() / 2f;
        canvas.drawCircle(cx, cy, dotRadius, dotPaint);
        canvas.drawCircle(cx, cy, dotRadius, ringPaint);
    }
}
