/*
 * Playback bar for an external MediaPlayerControl, holding a play/pause button, an optional
 * description button, a seek bar, time labels and a spinner. A main-looper handler carries two
 * messages: SHOW_PROGRESS refreshes the seek bar and times and, while playing, reschedules itself
 * near each whole second, and FADE_OUT hides the bar. show, touches, trackball and key events
 * restart the fade timer, while hide is skipped when the keep-displaying resource flag or
 * forceKeepDisplaying is set. setProgress, doPauseResume and the seek callback do nothing until
 * setMediaPlayer supplies a player. Colors come from the tour color, theme properties or white.
 */
package com.aldenor.orpheodroidui.stop.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.widget.ImageViewCompat;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.ResourceUtils;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaController extends FrameLayout implements SeekBar.OnSeekBarChangeListener {

        protected final Logger LOG = LoggerFactory.getLogger(MediaController.class);

        /**
         * Static, so every controller shares one timeout in milliseconds; each constructor
         * overwrites it when the theme defines a display time.
         */
        public static int mediaControlTimeout = 4000;
        protected ImageView mPlayButton;
        protected ImageView mDescriptionButton;
        protected SeekBar mProgress;
        protected BrateriaTextView mEndTime, mCurrentTime;
        protected ProgressBar mProgressBar;
        /**
         * True between onStartTrackingTouch and onStopTrackingTouch.
         */
        protected boolean mDragging;
        /**
         * Kept as a long so duration * progress in onProgressChanged cannot overflow: a one-hour
         * track is 3,600,000 ms, and times 1000 that is 3.6 billion, beyond the int range.
         */
        protected long duration;
        protected ViewGroup mRoot;
        protected MediaPlayerControl mPlayer;
        protected ActionBar actionBar;
        protected int color;
        protected OnProgressChangedListener onProgressChangedListener;
        /**
         * Set only by forceKeepDisplaying; once true, hide returns without hiding.
         */
        protected boolean forceKeepDisplaying = false;


        /**
         * Holds the controller only weakly, so delayed messages still queued do not keep the view
         * alive; it runs on the main looper, so view updates happen on the UI thread.
         */
        private final MessageHandler mHandler = new MessageHandler(this);

        private static class MessageHandler extends Handler {
                public static final int FADE_OUT = 1;
                public static final int SHOW_PROGRESS = 2;

                private final WeakReference<MediaController> weakController;

                MessageHandler(MediaController controller) {
                        super(Looper.getMainLooper());
                        this.weakController = new WeakReference<>(controller);
                }

                @Override
                public void handleMessage(Message msg) {
                        int pos;
                        MediaController controller = weakController.get();
                        if (controller == null) {
                                return;
                        }
                        switch (msg.what) {
                                case FADE_OUT:
                                        controller.hide();
                                        break;

                                case SHOW_PROGRESS:
                                        pos = controller.setProgress();
                                        if (!controller.mDragging && controller.mPlayer != null && controller.mPlayer.isPlaying()) {
                                                msg = obtainMessage(SHOW_PROGRESS);
                                                // The delay lands the next tick on the next whole
                                                // second: at 12,340 ms it waits 1000 - 340 = 660 ms.
                                                // The loop ends when dragging, paused or without a
                                                // player, and updateStates or show restart it.
                                                sendMessageDelayed(msg, 1000 - (pos % 1000));
                                        }
                                        break;
                        }
                }

        };

        public MediaController(Context context) {
                super(context);

                Integer mediaCtrlDisplayTime = ThemeManager.getInstance().getProperty("theme_player_mediacontroller_display_time");
                if (mediaCtrlDisplayTime != null)
                        mediaControlTimeout = mediaCtrlDisplayTime;

                makeControllerView();
        }

        /**
         * Hides the controller, then keeps it displayed without timeout.
         */
        public void forceKeepDisplaying() {
                // Clearing the flag lets hide run and drop any pending fade; setting it again and
                // calling show(0) then displays the bar with no fade scheduled.
                forceKeepDisplaying = false;
                this.hide();

                forceKeepDisplaying = true;
                this.show(0);
        }

        public void setMediaPlayer(MediaPlayerControl player) {
                mPlayer = player;
                updateStates();
        }

        public void updateStates() {
                // Restarts the progress loop, then refreshes both buttons; an exception from
                // either refresh is printed and does not reach the caller.
                mHandler.sendEmptyMessage(MessageHandler.SHOW_PROGRESS);
                try {
                        updatePausePlay();
                        updateDescription();
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        protected void makeControllerView() {
                // Inflating with attachToRoot true returns the parent itself, so mRoot is this
                // controller.
                mRoot = (ViewGroup) LayoutInflater.from(this.getContext()).inflate(R.layout.mediacontroller, this, true);
                this.setId(R.id.mediacontroller_timelineLayout);
                initControllerView(mRoot);
        }

        protected void initControllerView(View v) {
                mProgressBar = v.findViewById(R.id.mediacontroller_progressbar);
                mPlayButton = v.findViewById(R.id.mediacontroller_playButton);
                mDescriptionButton = v.findViewById(R.id.mediacontroller_descriptionButton);

                mProgress = v.findViewById(R.id.mediacontroller_timelineSeekBar);
                mEndTime = v.findViewById(R.id.mediacontroller_lengthTextView);
                mEndTime.setTextSize(FontSize.H6);
                mCurrentTime = v.findViewById(R.id.mediacontroller_currentTimeTextView);
                mCurrentTime.setTextSize(FontSize.H6);

                // The background changes only when the theme defines the property.
                if (ThemeManager.getInstance().getProperty("theme_player_mediacontroller_bg_color") != null) {
                        int bgColor = ThemeManager.getInstance().getProperty("theme_player_mediacontroller_bg_color");
                        mRoot.setBackgroundColor(bgColor);
                }

                // One color is used for the time labels, spinner, button tints and backgrounds,
                // and the seek bar.
                color = getPlayerForegroundColor();
                if (mEndTime != null) {
                        mEndTime.setTextColor(color);
                }
                if (mCurrentTime != null) {
                        mCurrentTime.setTextColor(color);
                }
                if (mProgressBar != null) {
                        mProgressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }

                if (mDescriptionButton != null) {
                        ColorStateList colorStateList = ResourceUtils.getSelectableColorStateList(color);
                        ImageViewCompat.setImageTintList(mDescriptionButton, colorStateList);

                        // Set main button background color here
                        Drawable descriptionDr = mDescriptionButton.getBackground();
                        if (descriptionDr instanceof GradientDrawable)
                                ((GradientDrawable) descriptionDr).setColor(color);
                }

                if (mPlayButton != null) {
                        ColorStateList colorStateList = ResourceUtils.getSelectableColorStateList(color);
                        ImageViewCompat.setImageTintList(mPlayButton, colorStateList);

                        // Set main button background color here
                        Drawable playDr = mPlayButton.getBackground();
                        if (playDr instanceof GradientDrawable)
                                ((GradientDrawable) playDr).setColor(color);

                        mPlayButton.requestFocus();
                        // A click toggles playback and restarts the fade countdown.
                        mPlayButton.setOnClickListener(v1 -> {
                                doPauseResume();
                                show(mediaControlTimeout);
                        });
                }

                if (mProgress != null) {
                        mProgress.setOnSeekBarChangeListener(this);
                        // The seek bar works in thousandths of the duration; setProgress maps a
                        // position into 0 to 1000 and onProgressChanged maps it back.
                        mProgress.setMax(1000);
                        mProgress.setProgress(0);

                        // SeekBar Thumb & Progress
                        try {
                                ((GradientDrawable) mProgress.getThumb().mutate().getCurrent()).setColor(color);
                                // A thumb that is not a GradientDrawable throws here, and the
                                // exception is swallowed.
                                setProgressBarColor(mProgress, color);
                        } catch (Exception e) {

                        }

                        try {
                                ((GradientDrawable) mProgress.getThumb().mutate().getCurrent()).setColor(color);
                        } catch (Exception e) {
                        }

                        setProgressBarColor(mProgress, color);

                        // Fills the bar once as soon as the views exist.
                        mHandler.sendEmptyMessage(MessageHandler.SHOW_PROGRESS);
                }
        }

        private int getPlayerForegroundColor() {
                // Precedence: the tour color, when the resource flag allows it and it parses as a
                // decimal integer; a value such as "#FF0000" fails to parse and falls through to
                // the theme color, then to white.
                String tourColor = TourMLManager.getInstance().getProperty(TourMLManager.getInstance().getCurrentTour(), "tour_color");

                if (tourColor != null && getResources().getBoolean(R.bool.player_use_tour_color_for_mediacontroller_button_color)) {
                        try {
                                return Integer.parseInt(tourColor);
                        } catch (Exception ignored) {
                        }
                }

                // Check into the ThemeManager
                if (ThemeManager.getInstance().getProperty("theme_player_mediacontroller_color") != null) {
                        Integer bgColor = ThemeManager.getInstance().getProperty("theme_player_mediacontroller_color");
                        if (bgColor != null) {
                                return bgColor;
                        }
                }

                return Color.WHITE;
        }

        /**
         * Requires the progress drawable to be a LayerDrawable holding a ClipDrawable with id
         * progressshape; otherwise the cast or the null lookup throws.
         */
        protected void setProgressBarColor(ProgressBar progressBar, int color) {
                LayerDrawable ld = (LayerDrawable) progressBar.getProgressDrawable();
                ClipDrawable clipDrawable = (ClipDrawable) ld.findDrawableByLayerId(R.id.progressshape);
                clipDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        /**
         * A view can have only one parent, so the controller leaves its current one before
         * addView. It is added full width and wrap height, and the anchor is brought to the front
         * of its own parent.
         */
        public void setAnchorView(ViewGroup view) {
                ViewGroup parent = (ViewGroup) this.getParent();
                if (parent != null)
                        parent.removeView(this);

                ViewGroup.LayoutParams frameParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );

                view.addView(this, frameParams);
                view.bringToFront();
        }

        public void show() {
                show(mediaControlTimeout);
        }

        /**
         * Only the switch to visible refreshes progress and moves focus; every call refreshes the
         * buttons and restarts the progress loop. A timeout of 0 schedules no fade and leaves an
         * earlier pending fade in place.
         */
        public void show(int timeout) {
                LOG.debug("Show media controller for " + timeout + " ms");
                if (this.getVisibility() != View.VISIBLE) {
                        setProgress();
                        if (mPlayButton != null) {
                                mPlayButton.requestFocus();
                        }
                        setVisibility(View.VISIBLE);
                }
                updateStates();
                mHandler.sendEmptyMessage(MessageHandler.SHOW_PROGRESS);

                Message msg = mHandler.obtainMessage(MessageHandler.FADE_OUT);
                if (timeout != 0) {
                        // Removing first makes each call restart the countdown rather than queue
                        // several fades.
                        mHandler.removeMessages(MessageHandler.FADE_OUT);
                        mHandler.sendMessageDelayed(msg, timeout);
                }
                if (actionBar != null) {
                        actionBar.show();
                }
        }

        public boolean isShowing() {
                return getVisibility() == View.VISIBLE;
        }

        public void hide() {
                LOG.debug("Hide media controller");
                // While display is forced, hide does nothing: a FADE_OUT or the back key then
                // leaves the bar and action bar visible.
                if (this.shouldForceKeepDisplaying()) {
                        return;
                }
                mHandler.removeMessages(MessageHandler.FADE_OUT);

                if (isShowing()) {
                        setVisibility(View.GONE);
                }
                if (actionBar != null) {
                        actionBar.hide();
                }
        }

        public void setActionBar(ActionBar actionBar) {
                this.actionBar = actionBar;
        }

        /**
         * Returns the current position in ms, or 0 without a player or while dragging, so ticks do
         * not move the thumb under the user's finger. At 30,000 of 120,000 ms the bar goes to 1000
         * * 30000 / 120000 = 250; the listener is told before the views change.
         */
        public int setProgress() {
                if (mPlayer == null || mDragging) {
                        return 0;
                }
                int position = mPlayer.getCurrentPosition();

                if (onProgressChangedListener != null) {
                        onProgressChangedListener.onProgressChanged(position);
                }

                try {
                        int duration = mPlayer.getDuration();
                        if (mProgress != null) {
                                // With an unknown or zero duration the primary progress keeps its
                                // last value; buffering, expected as 0 to 100, is scaled by 10 to
                                // the 0 to 1000 range.
                                if (duration > 0) {
                                        long pos = 1000L * position / duration;
                                        mProgress.setProgress((int) pos);
                                }
                                int percent = mPlayer.getBufferPercentage();
                                mProgress.setSecondaryProgress(percent * 10);
                        }

                        if (mEndTime != null) {
                                mEndTime.setText(stringForTime(duration));
                        }
                        if (mCurrentTime != null) {
                                mCurrentTime.setText(stringForTime(position));
                        }
                        return position;
                } catch (Exception e) {
                        e.printStackTrace();
                }

                return position;
        }

        /**
         * Hours appear only when nonzero, and minutes then wrap at 60: 3,725,000 ms is 3725 s,
         * giving "1:02:05", while 65,000 ms gives "01:05"; the default locale decides the digits.
         */
        public static String stringForTime(int timeMs) {
                int totalSeconds = timeMs / 1000;
                int seconds = totalSeconds % 60;
                int minutes = (totalSeconds / 60) % 60;
                int hours = totalSeconds / 3600;
                StringBuilder formatBuilder = new StringBuilder();
                Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

                formatBuilder.setLength(0);
                if (hours > 0) {
                        return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
                } else {
                        return formatter.format("%02d:%02d", minutes, seconds).toString();
                }
        }

        /**
         * The button shows the action now available: the pause icon while playing, otherwise play,
         * with a translated description for screen readers.
         */
        private void updatePausePlay() {
                if (mRoot == null) {
                        return;
                }

                ImageView button = mRoot.findViewById(R.id.mediacontroller_playButton);
                if (button == null) {
                        return;
                }
                button.setVisibility(View.VISIBLE);

                if (mPlayer != null && mPlayer.isPlaying()) {
                        button.setImageResource(R.drawable.mediacontroller_pause_selector);
                        button.setContentDescription(TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "voiceover_pause"));
                } else {
                        button.setImageResource(R.drawable.mediacontroller_play_selector);
                        button.setContentDescription(TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "voiceover_play"));
                }
        }

        private void updateDescription() {
                if (mRoot == null) {
                        return;
                }

                ImageView button = mRoot.findViewById(R.id.mediacontroller_descriptionButton);
                if (button == null) {
                        return;
                }

                // Shown or removed to match whether the player offers a description.
                if (mPlayer.hasDescription()) {
                        button.setVisibility(View.VISIBLE);
                } else {
                        button.setVisibility(View.GONE);
                }
        }

        /**
         * Toggles playback and updates the button at once instead of waiting for the next tick.
         */
        public void doPauseResume() {
                if (mPlayer == null) {
                        return;
                }

                if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                } else {
                        mPlayer.start();
                }
                updatePausePlay();
        }

        public void setOnProgressChangedListener(OnProgressChangedListener listener) {
                onProgressChangedListener = listener;
        }

        /**
         * A null listener also removes the button; a later updateDescription sets its visibility
         * again from hasDescription.
         */
        public void setDescriptionListener(OnClickListener listener) {
                if (mDescriptionButton == null) {
                        return;
                }

                mDescriptionButton.setOnClickListener(listener);
                mDescriptionButton.setVisibility(listener == null ? View.GONE : View.VISIBLE);
        }

        public void setDescriptionResource(int res) {
                if (mDescriptionButton != null) {
                        mDescriptionButton.setImageResource(res);
                }
        }

        public ImageView getPlayButton() {
                return mPlayButton;
        }

        public TextView getmEndTime() {
                return mEndTime;
        }

        public TextView getmCurrentTime() {
                return mCurrentTime;
        }

        public ProgressBar getProgressBar() {
                return mProgressBar;
        }

        public boolean shouldForceKeepDisplaying() {
                // Forced by either the build resource flag or the runtime field.
                return getResources().getBoolean(R.bool.player_always_show_mediacontroller) || forceKeepDisplaying;
        }

        @Override
        public void onFinishInflate() {
                // Wires the views again if the root was already inflated.
                if (mRoot != null) {
                        initControllerView(mRoot);
                }
                super.onFinishInflate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
                show(mediaControlTimeout);
                // Touches are consumed and restart the fade timer.
                return true;
        }

        @Override
        public boolean onTrackballEvent(MotionEvent ev) {
                show(mediaControlTimeout);
                // Trackball events restart the timer but are not consumed, so they still
                // propagate.
                return false;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
                int keyCode = event.getKeyCode();
                // Only the first key-down toggles playback, so a held key does not toggle it
                // again. Repeats and key-ups of these keys fall to the last branch, which restarts
                // the timer and passes them on.
                if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||                                             // 79
                        keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||                                     // 85
                        keyCode == KeyEvent.KEYCODE_SPACE)) {                                               // 62
                        doPauseResume();
                        show(mediaControlTimeout);
                        return true;
                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {                                        // 86
                        // The stop key is consumed on any action and only pauses; it never starts
                        // playback.
                        if (mPlayer.isPlaying()) {
                                mPlayer.pause();
                                updatePausePlay();
                        }
                        return true;
                } else if (keyCode ==
                    KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {                // 25 - 24
                        // Volume keys pass through without showing the bar.
                        return super.dispatchKeyEvent(event);
                } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {          // 4 - 82
                        // Back and menu are consumed here, so they do not reach the rest of the
                        // screen while the controller handles keys.
                        hide();
                        return true;
                } else {
                        show(mediaControlTimeout);
                }

                return super.dispatchKeyEvent(event);
        }

        /**
         * Only the play button and seek bar follow the enabled state; the description button is
         * not changed.
         */
        public void setEnabled(boolean enabled) {
                if (mPlayButton != null) {
                        mPlayButton.setEnabled(enabled);
                }
                if (mProgress != null) {
                        mProgress.setEnabled(enabled);
                }

                super.setEnabled(enabled);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                if (mPlayer == null) {
                        return;
                }
                duration = mPlayer.getDuration();
                if (!fromuser) {
                        return;
                }

                long newposition = (duration * progress) / 1000L;
                mPlayer.seekTo((int) newposition);
                if (mCurrentTime != null) {
                        mCurrentTime.setText(stringForTime((int) newposition));
                }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
                // One hour keeps the bar up for the whole drag.
                show(3600000);
                // setProgress pauses updates until onStopTrackingTouch clears the flag; a seek
                // from the keys, with no drag, sets neither.
                mDragging = true;
                if (mPlayer != null) {
                        duration = mPlayer.getDuration();
                }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
                // The flag is cleared before setProgress, which returns early while dragging; show
                // then brings back the normal timeout and the progress loop.
                mDragging = false;
                setProgress();
                updatePausePlay();
                show(mediaControlTimeout);
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
                // Claims the event as populated without adding text, so the children's text is not
                // added to it.
                return true;
        }

        /**
         * Player contract: times are in milliseconds, as stringForTime expects;
         * getBufferPercentage is expected to be 0 to 100; hasDescription decides whether the
         * description button is shown.
         */
        public interface MediaPlayerControl {

                void start();

                void pause();

                int getDuration();

                int getCurrentPosition();

                void seekTo(int pos);

                boolean isPlaying();

                int getBufferPercentage();

                boolean hasDescription();
        }

        public interface OnProgressChangedListener {
                /**
                 * Receives the playback position in ms from setProgress on each tick.
                 */
                void onProgressChanged(long progress);
        }

}
