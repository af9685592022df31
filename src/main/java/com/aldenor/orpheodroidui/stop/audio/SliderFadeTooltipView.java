/*
 * A tooltip panel with a text label and a row of three icons that slides back and forth without
 * end. The caller sets colours, text and a destroy listener. Tapping anywhere on the panel hands
 * it to that listener, which decides what happens to it. The icon animation is created and started
 * during construction, cancelled when the view leaves the window and started again when it
 * returns.
 */
package com.aldenor.orpheodroidui.stop.audio;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.ImageFactory;

class SliderFadeTooltipView extends RelativeLayout {

    private BrateriaTextView tooltipTextView;
    private ImageView leftIconView;
    private ImageView centerIconView;
    private ImageView rightIconView;
    private OnDestroyListener destroyListener;
    private ObjectAnimator animator;

    SliderFadeTooltipView(Context context) {
        super(context);
        initView();
    }

    @Override
    public void setBackgroundColor(int resource) {
        // Colours the inflated tooltip element rather than this RelativeLayout itself; the
        // argument is a colour value, not a resource id.
        View tooltipView = findViewById(R.id.slider_fade_tooltip);
        tooltipView.setBackgroundColor(resource);
    }

    void setForegroundColor(int resource) {
        tooltipTextView.setTextColor(resource);
        leftIconView.setColorFilter(resource);
        centerIconView.setColorFilter(resource);
        rightIconView.setColorFilter(resource);
    }

    void setTooltipText(String text) {
        tooltipTextView.setText(text);
    }

    void setOnDestroyListener(OnDestroyListener onDestroyListener) {
        this.destroyListener = onDestroyListener;
    }

    private void initView() {
        // Inflation must come first, because the init methods below look up their views in the
        // inflated layout.
        LayoutInflater.from(getContext()).inflate(R.layout.view_slider_fade_tooltip, this, true);
        initTextView();
        initIconsView();
        setOnClickListener(view -> {
            // Without a listener a tap does nothing; with one, removal is left to the listener,
            // which receives this tooltip.
            if (destroyListener != null) {
                this.destroyListener.onDestroy(this);
            }
        });
    }

    private void initTextView() {
        tooltipTextView = findViewById(R.id.slider_fade_tooltip_txt);
        tooltipTextView.setTextSize(14);
    }

    private void initIconsView() {
        leftIconView = findViewById(R.id.slider_fade_tooltip_icon_left);
        centerIconView = findViewById(R.id.slider_fade_tooltip_icon_center);
        rightIconView = findViewById(R.id.slider_fade_tooltip_icon_right);

        ViewGroup iconsContainer = findViewById(R.id.slider_fade_tooltip_icons_container);

        animateView(iconsContainer);
    }

    private void animateView(View view) {
        // Moves the icons row 25 dp to the right and back, one second each way, repeating from
        // construction on while the tooltip is attached to a window.
        animator = ObjectAnimator.ofFloat(view, "translationX", ImageFactory.convertDpToPixel(this.getContext(), 25));
        animator.setDuration(1000);
        animator.setRepeatCount(Animation.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // cancel() on detach leaves the animator not started, so reattaching restarts it. The
        // check skips the animator that is already running from construction on the first attach.
        if (animator != null && !animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            // Stops the endless animation so it does not keep running for a view that is no longer
            // in a window.
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    public interface OnDestroyListener {
        void onDestroy(View view);
    }
}
