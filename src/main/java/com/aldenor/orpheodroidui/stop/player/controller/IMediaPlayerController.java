package com.aldenor.orpheodroidui.stop.player.controller;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.Locale;

/**
 * Common playback contract shared by the Media3 and platform MediaPlayer implementations; callers
 * set a data source, then listen for readiness before calling start().
 */
public interface IMediaPlayerController {

    /**
     * Returns true if playback is currently in progress
     */
    boolean isPlaying();

    /**
     * Puts the playback to pause
     */
    void pause();

    /**
     * Starts the playback, if possible, and if the media data has been fully loaded
     */
    void start();

    /**
     * Stops the current media playback
     */
    void stop();

    /**
     * Resets the mediaplayer object
     */
    void resetMediaPlayer();

    /**
     * @return the current position in the playback progress
     */
    long getCurrentPosition();

    /**
     * @return the total duration for the media file
     */
    long getDuration();

    /**
     * Seeks the playback to a specific time (provided in milliseconds)
     */
    void seekTo(long position);

    /**
     * Prepares the data source to be played
     */
    void prepare(OnPreparedListener onPreparedListener);

    /**
     * Releases the player
     */
    void release();

    /**
     * Sets a callback object that will be called when the media completes
     */
    void setOnCompletionListener(OnCompletionListener completionListener);

    /**
     * Sets a callback object that will be called when there are new subtitles for the playback
     */
    void setSubtitlesListener(SubtitlesListener subtitlesListener);

    /**
     * Switches to the audio track matching the language of the provided locale
     */
    void selectTrack(Locale locale);

    /**
     * Set the current media data source using an online URI
     */
    void setDataSource(String fileName, @Nullable File subtitles);

    /**
     * Sets the current media data source using a video file
     */
    void setDataSource(File videoFile, @Nullable File subtitles);

    /**
     * Sets the current media data source using a video resource
     */
    void setDataSource(Context context, int rawResourceId, @Nullable File subtitles);


    /**
     * @return the height value of the media being played
     */
    int getVideoHeight();


    /**
     * @return the width value of the media being played
     */
    int getVideoWidth();

    /**
     * Sets a callback object that will be called everytime a video resolution is available
     *
     * @param listener The listener callback to be notified
     */
    void setOnVideoSizeChanged(VideoSizeChangedListener listener);

    /**
     * Callback to be invoked when the media source is ready for playback
     */
    interface OnPreparedListener {
        /**
         * In the Media3 controller this fires once per prepare() call, on the first ready state.
         */
        void onMediaPlayerPrepared();
    }

    /**
     * Callback to be invoked when the end of a media source has been reached during playback
     */
    interface OnCompletionListener {
        /**
         * The Media3 controller rewinds and pauses right after calling this.
         */
        void onMediaCompletion();
    }

    /**
     * Callback to be invoked when the subtitles text changes
     */
    interface SubtitlesListener {
        /**
         * Receives null from the platform implementation when the current subtitle is cleared, and
         * empty text from the Media3 one.
         */
        void onSubtitlesChanged(CharSequence subtitlesText);
    }

    /**
     * Callback to be invoked when the video size changes
     */
    interface VideoSizeChangedListener {
        /**
         * Width comes before height, unlike the order of the getters.
         */
        void onVideoSizeChanged(int width, int height);
    }

    /**
     * Callback to be invoked when the first video frame is displayed
     */
    interface FirstFrameRenderedListener {
        /**
         * Used only by the Media3 controller, through its public field.
         */
        void onFirstFrameRendered();
    }
}
