/*
 * A collapsible text block whose text shows at the line limit from its layout until a tap, an
 * upward or downward fling, or the arrow button switches it between that limit and unlimited
 * lines. The limit is read once at construction. It serves both as the collapsed state and as the
 * test for it, so collapse, expand and isCollapsed all work through the text view's max-lines
 * value. Theme colours are applied when they are set, with a gradient drawable as the fallback
 * background.
 */
package com.aldenor.orpheodroidui.stop.audio;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;

public class ExpandableTextView extends FrameLayout {

    protected BrateriaTextView textView;
    protected ImageView button;
    /**
     * Collapsed line limit, taken from the inflated layout; any other max-lines value on the text
     * view counts as expanded.
     */
    protected int maxLines;


    public ExpandableTextView(Context context, final AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.expandable_text_view, this, true);
        textView = findViewById(R.id.expandable_textview_text);
        textView.setTextSize(FontSize.subtitle1);


        //Tap toggles the description, fling up expands it and fling down collapses it
        GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                toggle();
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Negative vertical velocity is an upward fling. After expand() the view is no
                // longer collapsed, but the second test needs positive velocity, so one fling
                // never undoes itself.
                if (isCollapsed() && velocityY < 0) {
                    expand();
                }
                if (!isCollapsed() && velocityY > 0) {
                    collapse();
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });

        //Add the gesture detector to the text
        textView.setOnTouchListener((v, event) -> {
            detector.onTouchEvent(event);
            // Returning true consumes every event, so the detector sees each whole gesture from
            // down to up and the text view does no touch handling of its own.
            return true;
        });
        maxLines = textView.getMaxLines();

        button = findViewById(R.id.expandable_textview_btn);
        button.setOnClickListener(view -> toggle());

        int backgroundColor = ThemeManager.getInstance().getColor("theme_gallery_image_description_bg_color", 0);
        // A colour of 0 is treated as not configured, so the gradient drawable is used instead.
        if (backgroundColor != 0) {
            setBackgroundColor(backgroundColor);
        } else {
            setBackgroundResource(R.drawable.list_item_bg_gradient);
        }

        Integer textColor = ThemeManager.getInstance().getProperty("theme_gallery_image_description_text_color");
        if (textColor != null) {
            textView.setTextColor(textColor);
            button.setColorFilter(textColor);
        }
    }

    public void setText(CharSequence text) {
        textView.setText(text);
        // Each new text starts collapsed, which also resets the arrow rotation.
        collapse();

        //Show the expand button only if the text is truncated
        this.post(() -> {
            // Posted so it runs after layout has measured the new text, since getLayout() can be
            // null before that. The view is collapsed, so the last layout line is the last visible
            // one. An ellipsis count above 0 there means text was cut off, as when five lines of
            // text meet a three-line limit.
            if (textView.getLayout() != null && textView.getLayout().getLineCount() > 0) {
                button.setVisibility(textView.getLayout().getEllipsisCount(textView.getLayout().getLineCount() - 1) > 0 ? View.VISIBLE : View.GONE);
            } else {
                button.setVisibility(View.GONE);
            }
        });
    }

    public String getText() {
        if (textView != null && textView.getText() != null) {
            return textView.getText().toString();
        } else {
            return "";
        }
    }

    private boolean isCollapsed() {
        return textView.getMaxLines() == maxLines;
    }

    private void toggle() {
        if (isCollapsed()) {
            expand();
        } else {
            collapse();
        }
    }

    protected void collapse() {
        textView.setMaxLines(maxLines);
        button.setRotation(0);
    }

    protected void expand() {
        textView.setMaxLines(Integer.MAX_VALUE);
        // The arrow turns 180 degrees while expanded; collapse() sets it back to 0.
        button.setRotation(180);
    }

}
