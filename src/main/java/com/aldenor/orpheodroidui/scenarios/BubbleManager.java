/*
 * Queues short notification bubbles and later inflates them into a container view, where each
 * slides in horizontally and goes away on tap or after a fixed delay. Producers call push(), which
 * stores a Bubble under the instance lock and sends a local ACTION_UPDATE broadcast. display()
 * then drains the whole queue into the container it is given. The single shared instance holds the
 * queue, so a bubble pushed from anywhere in the process lands in whichever container display() is
 * next called with.
 */
package com.aldenor.orpheodroidui.scenarios;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidui.R;

import java.util.ArrayList;
import java.util.List;

public class BubbleManager {

    /**
     * Local broadcast action sent by push() after each queued bubble, built from the class's
     * canonical name.
     */
    public static final String ACTION_UPDATE = BubbleManager.class.getCanonicalName() + ".UPDATE";

    /**
     * Milliseconds each displayed bubble stays before it is removed automatically.
     */
    private static final long BUBBLE_DELAY = 5000;

    /**
     * Shared queue holder; the private constructor leaves this as the only instance.
     */
    public static BubbleManager instance = new BubbleManager();

    /**
     * Immutable record of one queued notification. A null image leaves the layout's image view at
     * its default visibility, and a null intent makes a tap only dismiss the bubble.
     */
    public static class Bubble {
        public final String   text;
        public final Drawable image;
        public final Intent   intent;

        public Bubble(String text, Drawable image, Intent intent) {
            this.text = text;
            this.image = image;
            this.intent = intent;
        }
    }

    /**
     * Guarded by this instance's lock in both display() and push().
     */
    private final List<Bubble> pendingBubbles = new ArrayList<>();

    private BubbleManager() {

    }

    /**
     * The container must have a LayoutTransition, because its animators are replaced here. The
     * method holds the instance lock, so it cannot interleave with the add in push().
     */
    public synchronized void display(Context             context,
                                     ViewGroup container) {

        // A negative width puts the start point just left of the container. For example, width
        // 1080 animates x from -1080 to 0 on appear and from 0 to -1080 on disappear; before
        // layout the width is 0 and the bubble does not move.
        final float initialTranslateX = -container.getWidth();
        LayoutTransition transition = container.getLayoutTransition();

        transition.setAnimator(LayoutTransition.APPEARING, ObjectAnimator
                .ofFloat(null, "x", initialTranslateX, 0));

        container.getLayoutTransition()
                 .setAnimator(LayoutTransition.DISAPPEARING, ObjectAnimator
                         .ofFloat(null, "x", 0, initialTranslateX));


        for (Bubble bubble : pendingBubbles) {
            // Inflated with attachToRoot false so the layout params come from container, but the
            // view is attached only by the addView below, which runs the APPEARING animator.
            final View view = LayoutInflater.from(context)
                                            .inflate(R.layout.view_bubble,
                                                     container,
                                                     false);

            TextView tv = view.findViewById(R.id.bubble_text);

            tv.setText(bubble.text);

            container.addView(view);


            if (bubble.image != null) {
                ImageView iv = view.findViewById(R.id.bubble_image);
                iv.setVisibility(View.VISIBLE);
                iv.setImageDrawable(bubble.image);
            }

            // Theme colours are optional, and each is applied only when the theme defines it;
            // otherwise the layout's own background and text colour stay.
            if (ThemeManager.getInstance()
                            .getProperty("theme_nav_bar_bg_color") != null) {
                DrawableCompat.setTint(view.getBackground(),
                                       ThemeManager
                                               .getInstance()
                                               .getProperty("theme_nav_bar_bg_color"));
            }

            if (ThemeManager.getInstance()
                            .getProperty("theme_nav_bar_text_color") != null) {
                tv.setTextColor(ThemeManager
                                        .getInstance()
                                        .getProperty("theme_nav_bar_text_color"));
            }



            // A tap removes the bubble early and, if an intent was given, starts it from the
            // context passed to display().
            view.setOnClickListener(v -> {
                container.removeView(view);
                if (bubble.intent != null) {
                    context.startActivity(bubble.intent);
                }
            });

            // Auto-dismiss after BUBBLE_DELAY, scheduled even when a tap may remove the view
            // first.
            container.postDelayed(() -> {
                                      container.removeView(view);
                                  },
                                  BUBBLE_DELAY);
        }


        // Clears only after every bubble is inflated. A bubble pushed while this method runs waits
        // for the lock and is shown on the next call.
        pendingBubbles.clear();
    }

    public void push(Context context, String message, Drawable image, Intent intent) {
        synchronized (this) {
            // Only the list change holds the lock; the broadcast is sent after it is released.
            pendingBubbles.add(new Bubble(message, image, intent));
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_UPDATE));
    }
}
