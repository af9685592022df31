/*
 * Draws a progress ring from stored state. Each setter stores its value and calls invalidate, so
 * the next onDraw repaints. onDraw fits a circle in the smaller inner side of the view, then
 * paints the optional centre fill, the full background ring, the progress arc and the centred
 * text, in that order.
 */
package com.aldenor.orpheodroidutils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with a percentage (0 to 100), with an optional filled
 * centre and a text in the middle.
 */
public class CircleProgress extends View {

    /**
     * Always 0 to 100 because setProgress clamps it; at 0 no arc is drawn.
     */
    private int progress = 0;
    private String text = "";
    /**
     * Stroke width in pixels, 4 dp by default.
     */
    private float progressWidth;
    private int progressColor = Color.BLUE;
    private int emptyProgressColor = Color.LTGRAY;
    private int fillCenterColor = Color.TRANSPARENT;
    /**
     * When false, progressColor paints the arc; the two gradient colours are read only when it is
     * true.
     */
    private boolean gradient = false;
    private int gradientStartColor;
    private int gradientEndColor;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw instead of allocating in onDraw.
     */
    private final RectF oval = new RectF();

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        progressWidth = 4 * density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Example: 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setProgress(int progress, int color) {
        // The colour is stored first, so the single invalidate in setProgress covers both changes.
        this.progressColor = color;
        setProgress(progress);
    }

    public void setText(String text) {
        this.text = text != null ? text : "";
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setEnableGradientProgress(boolean enable, int startColor, int endColor) {
        this.gradient = enable;
        this.gradientStartColor = startColor;
        this.gradientEndColor = endColor;
        invalidate();
    }

    public void setFillCenterColor(int color) {
        this.fillCenterColor = color;
        invalidate();
    }

    public void setEmptyProgressColor(int color) {
        this.emptyProgressColor = color;
        invalidate();
    }

    public void setProgressWidth(float width) {
        this.progressWidth = width;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The smaller inner side, e.g. 200x120 with no padding gives 120.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The stroke is centred on the circle, so half its width is taken off: size 120 and width
        // 8 give radius 56, and the outer edge is at 60.
        float radius = (size - progressWidth) / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // Fully transparent colours, including the default, skip the fill.
        if (Color.alpha(fillCenterColor) != 0) {
            fillPaint.setColor(fillCenterColor);
            canvas.drawCircle(cx, cy, radius, fillPaint);
        }

        ringPaint.setStrokeWidth(progressWidth);
        // Clears a gradient left from the last draw, which would otherwise also paint the
        // background ring.
        ringPaint.setShader(null);
        ringPaint.setColor(emptyProgressColor);
        canvas.drawCircle(cx, cy, radius, ringPaint);

        if (progress > 0) {
            if (gradient) {
                Shader shader = new SweepGradient(cx, cy, gradientStartColor, gradientEndColor);
                // The sweep starts at three o'clock; turned to start at the top like the arc.
                Matrix rotate = new Matrix();
                rotate.setRotate(-90, cx, cy);
                shader.setLocalMatrix(rotate);
                ringPaint.setShader(shader);
            } else {
                ringPaint.setColor(progressColor);
            }
            // The sweep is 360 * progress / 100, e.g. 25 gives 90 degrees, clockwise from -90 (the
            // top).
            canvas.drawArc(oval, -90, 360f * progress / 100f, false, ringPaint);
        }

        if (!text.isEmpty()) {
            // The ascent is negative and the descent positive, so taking off half their sum
            // centres the glyphs on cy.
            float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(text, cx, baseline, textPaint);
        }
    }
}
