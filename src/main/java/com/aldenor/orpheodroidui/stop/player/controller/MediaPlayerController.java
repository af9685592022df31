/*
 * Adapts the platform android.media.MediaPlayer to IMediaPlayerController, drawing onto the
 * SurfaceView's holder when one is given. Callers set a source with a setDataSource overload, then
 * call prepare(), which prepares asynchronously. onPrepared then selects the first timed-text
 * track if a SubRip file was added, and calls the caller's prepared listener. The string and file
 * overloads add subtitles through setSubtitles, which sets hasTimedTextSource and forwards timed
 * text to the subtitles listener. resetMediaPlayer clears that flag together with the player's
 * state.
 */
package com.aldenor.orpheodroidui.stop.player.controller;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceView;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

public class MediaPlayerController implements IMediaPlayerController, android.media.MediaPlayer.OnPreparedListener {

    private final MediaPlayer mediaPlayer;
    private OnCompletionListener completionListener;
    private SubtitlesListener subtitlesListener;
    private OnPreparedListener preparedListener;
    /**
     * Tells onPrepared to select a text track; set by setSubtitles and cleared by
     * resetMediaPlayer.
     */
    private boolean hasTimedTextSource;

    public MediaPlayerController(SurfaceView surfaceView) {
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setScreenOnWhilePlaying(true);

        if (surfaceView != null) {
            mediaPlayer.setDisplay(surfaceView.getHolder());
        }

        // Returning true marks every error as handled, so MediaPlayer does not also call the
        // completion listener after an error.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> true);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer == null ? false : mediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.pause();
    }

    @Override
    public void start() {
        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.start();
    }

    @Override
    public void stop() {
        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.stop();
    }

    @Override
    public void resetMediaPlayer() {
        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.reset();
        // reset() drops the data source and any timed-text sources, so the flag is cleared to
        // match.
        hasTimedTextSource = false;
    }

    @Override
    public long getCurrentPosition() {
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
    }

    @Override
    public void seekTo(long position) {
        if (mediaPlayer == null) {
            return;
        }

        // The cast limits positions to the int range of milliseconds, about 24.8 days.
        mediaPlayer.seekTo((int) position);
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener completionListener) {
        this.completionListener = completionListener;

        if (this.mediaPlayer != null) {
            // The lambda reads the field at completion time, so a later call to this method
            // replaces the target.
            mediaPlayer.setOnCompletionListener(mp -> {
                if (this.completionListener == null) {
                    return;
                }
                this.completionListener.onMediaCompletion();
            });
        }
    }

    @Override
    public void setSubtitlesListener(SubtitlesListener subtitlesListener) {
        this.subtitlesListener = subtitlesListener;
    }

    @Override
    public void prepare(OnPreparedListener onPreparedListener) {
        preparedListener = onPreparedListener;
        // Registered before prepareAsync so the prepared callback cannot be missed.
        mediaPlayer.setOnPreparedListener(this);
        try {
            // prepareAsync returns at once. If it throws because no source is set or the state is
            // wrong, the error is only logged and the prepared listener is never called.
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            Log.e("MediaPlayerController", "Error preparing media", e);
        }
    }

    @Override
    public void release() {
        mediaPlayer.reset();
        mediaPlayer.release();
    }

    @Override
    public void selectTrack(Locale locale) {
        // The ISO 639-2 code is compared case-insensitively with each track's language, and the
        // first match of any track type is selected. Tracks with an unknown language report "und".
        String selectedLanguage = locale.getISO3Language();
        MediaPlayer.TrackInfo[] trackInfo = mediaPlayer.getTrackInfo();
        if (trackInfo != null) {
            for (int i = 0; i < trackInfo.length; i++) {
                MediaPlayer.TrackInfo track = trackInfo[i];
                String language = track.getLanguage();
                if (language.equalsIgnoreCase(selectedLanguage)) {
                    try {
                        mediaPlayer.selectTrack(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }

        }
    }

    @Override
    public int getVideoHeight() {
        return mediaPlayer == null ? 0 : mediaPlayer.getVideoHeight();
    }

    @Override
    public int getVideoWidth() {
        return mediaPlayer == null ? 0 : mediaPlayer.getVideoWidth();
    }

    @Override
    public void setDataSource(String fileName, @Nullable File subtitles) {
        try {
            mediaPlayer.setDataSource(fileName);
            if (subtitles != null) {
                setSubtitles(subtitles);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDataSource(File videoFile, @Nullable File subtitles) {
        try {
            // The platform player takes its own reference to the descriptor, so closing the stream
            // right after setDataSource is allowed.
            FileInputStream is = new FileInputStream(videoFile);
            mediaPlayer.setDataSource(is.getFD());
            is.close();
            if (subtitles != null) {
                setSubtitles(subtitles);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDataSource(Context context, int rawResourceId, @Nullable File subtitles) {
        if (context == null || mediaPlayer == null) {
            return;
        }
        AssetFileDescriptor fd = null;
        try {
            fd = context.getResources().openRawResourceFd(rawResourceId);
            if (fd != null) {
                // The offset and length are needed because a raw resource is a region inside the
                // package file, not a standalone file.
                mediaPlayer.setDataSource(fd.getFileDescriptor(),
                        fd.getStartOffset(), fd.getLength());
                fd.close();
            }
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setOnVideoSizeChanged(VideoSizeChangedListener videoSizeChangedListener) {
        if (videoSizeChangedListener == null) {
            return;
        }
        // Reports the current size once, immediately, and registers for later changes;
        // before preparation the immediate report is 0 by 0.
        videoSizeChangedListener.onVideoSizeChanged(getVideoWidth(), getVideoHeight());
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) ->
                videoSizeChangedListener.onVideoSizeChanged(width, height));
    }

    // region - OnPreparedListener overrides

    @Override
    public void onPrepared(android.media.MediaPlayer mp) {
        // Track info is only complete after preparation, which is why the text track is chosen
        // here and not in setSubtitles.
        if (hasTimedTextSource) {
            try {
                // A result of -1 means no timed-text track exists, and selection is skipped.
                int textTrackIndex = findTrackIndexFor(mp.getTrackInfo());
                if (textTrackIndex >= 0) {
                    mp.selectTrack(textTrackIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (preparedListener == null) {
            return;
        }

        preparedListener.onMediaPlayerPrepared();
    }

    // endregion

    // region - Utility methods

    private int findTrackIndexFor(android.media.MediaPlayer.TrackInfo[] tracks) {

        // Example: tracks [video, audio, timed text] return 2; if no track is timed text the loop
        // ends and -1 is returned.
        for (int i = 0, tracksLength = tracks.length; i < tracksLength; i++) {
            if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                return i;
            }
        }
        return -1;
    }

    private void setSubtitles(File subtitles) {
        if (subtitles == null) {
            return;
        }

        try {
            // The timed-text source must be added after setDataSource, which is why setSubtitles
            // is called after it in both source setters.
            // The timed-text track is selected in onPrepared, once track info is available.
            mediaPlayer.addTimedTextSource(subtitles.getAbsolutePath(), MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
            hasTimedTextSource = true;
            // A null TimedText or null text marks the end of a cue, so null is forwarded to clear
            // the displayed subtitle.
            mediaPlayer.setOnTimedTextListener((mediaPlayer, timedText) -> {
                if (this.subtitlesListener == null) {
                    return;
                }

                if (timedText != null && timedText.getText() != null) {
                    this.subtitlesListener.onSubtitlesChanged(timedText.getText());
                } else {
                    this.subtitlesListener.onSubtitlesChanged(null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // endregion
}
