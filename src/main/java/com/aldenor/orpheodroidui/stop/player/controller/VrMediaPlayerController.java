/*
 * Wraps an ExoPlayer bound to a PlayerView behind the IMediaPlayerController interface and turns
 * the player's events into that interface's listener calls. Callers register a prepared listener
 * with prepare(), then pass a source through one of the setDataSource overloads, which is what
 * actually starts ExoPlayer's preparation; the first READY state after that fires the listener
 * once. The controller registers itself as the player's listener, so state, size, cue and
 * first-frame events come back through its own callbacks to whichever listeners are set. After
 * release() the player field is null, and the player-backed methods return early or yield zero or
 * false.
 */
package com.aldenor.orpheodroidui.stop.player.controller;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;

import androidx.annotation.NonNull;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * <b>Description</b> : Concrete implementation of the {@link IMediaPlayerController} using ExoPlayer
 * under the hood. It also hides all the Android specifics of the player implementation, including the different
 * listeners and how to connect it with a {@link PlayerView}.
 * <p/>
 */
public class VrMediaPlayerController implements IMediaPlayerController, Player.Listener {

    /**
     * Null only after release(); every player-backed method checks it first so calls made after
     * release do nothing.
     */
    private ExoPlayer mediaPlayer;
    /**
     * Set false by prepare() and true on the first READY state, so the prepared listener fires
     * once per prepare() call and not again when buffering ends or after a seek.
     */
    private boolean isMediaPlayerPrepared;

    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private SubtitlesListener subtitlesListener;
    private VideoSizeChangedListener videoSizeChangedListener;
    /**
     * Public and never cleared by release(); onRenderedFirstFrame reads it directly.
     */
    public FirstFrameRenderedListener firstFrameRenderedListener;

    /**
     * Cached from onVideoSizeChanged so the getters still answer after release(); both stay 0
     * until the player reports a size.
     */
    private int currentVideoHeight = 0;
    private int currentVideoWidth = 0;
    /**
     * Held weakly so the controller does not keep the view's context alive; the File-based
     * setDataSource does nothing once the context has been collected.
     */
    private final @NonNull WeakReference<Context> contextWeakReference;

    //-------------------------------------------------------------------------------------------------
    // Public Constructor(s)
    //-------------------------------------------------------------------------------------------------

    public VrMediaPlayerController(@NonNull PlayerView playerView) {
        Context context = playerView.getContext();

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
        // English is the preferred audio language until selectTrack changes it; the track selector
        // falls back to another track when no English one exists.
        trackSelector.setParameters(new TrackSelectionParameters.Builder(context).setPreferredAudioLanguage("en").build());
        mediaPlayer = new ExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
        // Attaching the player to the view lets the view render video and show its own controls
        // without further wiring here.
        playerView.setPlayer(mediaPlayer);
        // Registering itself routes every player event to the overridden Player.Listener callbacks
        // below.
        mediaPlayer.addListener(this);

        this.contextWeakReference = new WeakReference<>(context);
    }

    //-------------------------------------------------------------------------------------------------
    // Public method(s)
    //-------------------------------------------------------------------------------------------------

    @Override
    public boolean isPlaying() {
        if (mediaPlayer == null) {
            return false;
        }
        // Reports the intent to play rather than actual playback, so it is true while buffering or
        // after the media ends with play-when-ready still set.
        return mediaPlayer.getPlayWhenReady();
    }

    @Override
    public void pause() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setPlayWhenReady(false);
    }

    @Override
    public void start() {
        if (mediaPlayer == null) {
            return;
        }
        // At the end state, seeking with TIME_UNSET moves to the item's default position, so
        // start() replays from the beginning instead of doing nothing.
        if (mediaPlayer.getPlaybackState() == Player.STATE_ENDED) {
            mediaPlayer.seekTo(C.TIME_UNSET);
        }
        mediaPlayer.setPlayWhenReady(true);
    }

    @Override
    public void stop() {
        if (mediaPlayer == null) {
            return;
        }
        // Stopping keeps the media item but drops the prepared state; playing again needs a new
        // prepare on the player.
        mediaPlayer.stop();
    }

    /**
     * Does nothing for this player.
     */
    @Override
    public void resetMediaPlayer() {

    }

    @Override
    public long getCurrentPosition() {
        if (mediaPlayer == null) {
            return 0L;
        }
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        if (mediaPlayer == null) {
            return 0L;
        }
        // ExoPlayer returns C.TIME_UNSET while the duration is unknown, so callers may see that
        // negative value before the media is ready.
        return mediaPlayer.getDuration();
    }

    @Override
    public int getVideoHeight() {
        return currentVideoHeight;
    }

    @Override
    public int getVideoWidth() {
        return currentVideoWidth;
    }

    @Override
    public void seekTo(long timestamp) {

        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.seekTo(timestamp);
    }

    @Override
    public void prepare(OnPreparedListener onPreparedListener) {
        // Only records the listener and resets the flag; preparation starts in setDataSource, and
        // READY reaching onPlaybackStateChanged triggers the callback.
        isMediaPlayerPrepared = false;
        preparedListener = onPreparedListener;
    }

    @Override
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        // Clearing these makes any late player event a no-op for the completion, subtitle and
        // prepared listeners.
        mediaPlayer = null;
        completionListener = null;
        subtitlesListener = null;
        preparedListener = null;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        completionListener = onCompletionListener;
    }

    @Override
    public void setSubtitlesListener(SubtitlesListener subtitlesListener) {
        this.subtitlesListener = subtitlesListener;
    }

    @Override
    public void selectTrack(Locale locale) {
        if (mediaPlayer == null) {
            return;
        }

        String lang = localeToLangCode(locale);
        // buildUpon keeps the other selection settings and changes only the audio language; a null
        // locale gives an empty preferred language.
        TrackSelectionParameters parameters =
                mediaPlayer.getTrackSelectionParameters().buildUpon().setPreferredAudioLanguage(lang).build();
        mediaPlayer.setTrackSelectionParameters(parameters);
    }

    @Override
    public void setDataSource(String trackUrl, File srtFile) {
        if (mediaPlayer == null) {
            return;
        }
        
        // The subtitle file is not attached on this path, so URL sources play without SRT cues.
        MediaItem mediaItem =MediaItem.fromUri(trackUrl);
        mediaPlayer.setMediaItem(mediaItem);;
        mediaPlayer.prepare();
    }

    @Override
    public void setDataSource(File file, File srtFile) {

        if (contextWeakReference.get() != null && mediaPlayer != null) {
            if (srtFile != null) {

                Uri subtitleUri = Uri.fromFile(srtFile);

                // The SRT file is added as a side-loaded subtitle track with the default flag so
                // it is selected without user action and its cues arrive through onCues.
                MediaItem.SubtitleConfiguration subtitle =  new MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                        .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                        .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                        .build();


                // Create a MediaItem with the subtitle.
                MediaItem mediaItem = new MediaItem.Builder()
                        .setUri(Uri.fromFile(file))
                        .setSubtitleConfigurations(ImmutableList.of(subtitle))
                        .build();
                mediaPlayer.setMediaItem(mediaItem);;
                mediaPlayer.prepare();
            } else
            {
                // Without subtitles the file URI alone is enough for the player to infer the
                // format.
                MediaItem mediaItem =MediaItem.fromUri(Uri.fromFile(file));
                mediaPlayer.setMediaItem(mediaItem);;
                mediaPlayer.prepare();
            }
        }

    }

    @Override
    public void setDataSource(Context context, int resId, File srtFile) {
        if (mediaPlayer == null) {
            return;
        }
        // Builds an android.resource URI whose path is the raw resource id, for example 2131689472
        // gives the path "/2131689472".
        Uri uri =  new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .path(Integer.toString(resId))
                .build();

        if (srtFile != null) {
            Uri subtitleUri = Uri.fromFile(srtFile);

            MediaItem.SubtitleConfiguration subtitle =  new MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                    .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .build();


            // Create a MediaItem with the subtitle.
            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(uri)
                    .setSubtitleConfigurations(ImmutableList.of(subtitle))
                    .build();

            mediaPlayer.setMediaItem(mediaItem);;
            mediaPlayer.prepare();
        } else
        {
            MediaItem mediaItem =MediaItem.fromUri(uri);
            mediaPlayer.setMediaItem(mediaItem);;
            mediaPlayer.prepare();
        }
    }


    @Override
    public void setOnVideoSizeChanged(VideoSizeChangedListener onVideoSizeChanged) {
        videoSizeChangedListener = onVideoSizeChanged;
    }

    
    @Override
    public void onPlaybackStateChanged(int state) {
        // End of media only triggers completion handling when a completion listener is set;
        // otherwise the state falls through to the READY check below, which ignores it.
        if (completionListener != null && state == Player.STATE_ENDED) {
            completionListener.onMediaCompletion();
            // Rewinding to the default position and pausing leaves the player ready to replay from
            // the start on the next start().
            mediaPlayer.seekToDefaultPosition();
            pause();
        }
        else {
            // Checking the flag makes only the first READY after prepare() report completion of
            // preparation; later READY states after seeks or rebuffering are ignored.
            if (preparedListener != null && state == Player.STATE_READY && !isMediaPlayerPrepared) {
                isMediaPlayerPrepared = true;
                preparedListener.onMediaPlayerPrepared();
            }
        }
    }

    
    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        // Stored before notifying so a listener calling getVideoWidth or getVideoHeight sees the
        // new size.
        currentVideoHeight = videoSize.height;
        currentVideoWidth = videoSize.width;
        if (videoSizeChangedListener != null) {
            videoSizeChangedListener.onVideoSizeChanged(videoSize.width, videoSize.height);
        }
    }

    
    @Override
    public void onCues(CueGroup cueGroup) {
        if (subtitlesListener == null) {
            return;
        }

        // All cue texts of the group are joined with no separator; an empty group gives empty
        // text, which tells the listener to clear the subtitles.
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (Cue cue : cueGroup.cues) {
            text.append(cue.text);
        }

        subtitlesListener.onSubtitlesChanged(text);
    }

    
    @Override
    public void onRenderedFirstFrame() {
        if (firstFrameRenderedListener != null) {
            firstFrameRenderedListener.onFirstFrameRendered();
        }
    }

    //-------------------------------------------------------------------------------------------------
    // Private method(s)
    //-------------------------------------------------------------------------------------------------

    private String localeToLangCode(Locale locale) {
        if (locale == null) {
            return "";
        }
        // Returns the three-letter ISO 639-2 code, for example "fra" for French, matching the
        // codes used as preferred audio languages.
        String lang = locale.getISO3Language();
        if (lang.equals("zho")) { // Chinese is mapped to its bibliographic code
            return "chi";
        }
        return lang;
    }
}
