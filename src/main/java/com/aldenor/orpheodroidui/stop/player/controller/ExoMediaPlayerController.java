/*
 * Adapts a Media3 ExoPlayer to the IMediaPlayerController contract. It renders into the given
 * SurfaceView and prefers English audio until selectTrack changes that preference. Each
 * setDataSource overload builds a MediaItem, sets it and prepares the player at once; the file and
 * raw-resource overloads can add a SubRip subtitle configuration. prepare() only stores the
 * listener and clears the prepared flag. The class registers itself as the player's listener,
 * turning state changes into completion and first-ready callbacks, caching the video size, and
 * joining cue text for the subtitles listener. After release() the player field is null, so the
 * guarded methods return early or report 0.
 */
package com.aldenor.orpheodroidui.stop.player.controller;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.view.SurfaceView;

import androidx.annotation.Nullable;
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

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class ExoMediaPlayerController implements IMediaPlayerController, Player.Listener {

    /**
     * Not final because release() sets it to null; that is why each player-facing method checks it
     * first.
     */
    private ExoPlayer mediaPlayer;

    /**
     * Held weakly so the controller does not keep the context reachable; setDataSource(File, File)
     * returns early once the context has been collected.
     */
    private final WeakReference<Context> contextWeakReference;

    private OnCompletionListener completionListener;
    private SubtitlesListener subtitlesListener;
    private OnPreparedListener preparedListener;
    private VideoSizeChangedListener videoSizeChangedListener;
    /**
     * Makes the prepared listener fire only once per prepare() call, even though STATE_READY
     * recurs after seeks and buffering.
     */
    private boolean isMediaPlayerPrepared;

    /**
     * Cached from onVideoSizeChanged; both stay 0 until the player reports a size.
     */
    private int currentVideoHeight = 0;
    private int currentVideoWidth = 0;

    /**
     * Public and set directly, since the interface has no setter for it; onRenderedFirstFrame
     * reads it.
     */
    public FirstFrameRenderedListener firstFrameRenderedListener;

    public ExoMediaPlayerController(SurfaceView surfaceView) {
        Context context = surfaceView.getContext();

        // Prefer English audio by default; selectTrack() can change it later.
        DefaultTrackSelector tracksSelector = new DefaultTrackSelector(context);
        // Initial parameters only; selectTrack later derives new ones from the player's current
        // parameters, so other settings survive.
        TrackSelectionParameters trackSelectionParameters =
                new TrackSelectionParameters.Builder(context)
                        .setPreferredAudioLanguage("en")
                        .build();
        tracksSelector.setParameters(trackSelectionParameters);

        mediaPlayer = new ExoPlayer.Builder(context)
                .setTrackSelector(tracksSelector)
                .build();

        // Set our SurfaceView instance as the "surface" for the player to render into.
        mediaPlayer.setVideoSurfaceView(surfaceView);

        // Without this registration none of the Player.Listener overrides below would receive
        // events, and no listener would ever be called.
        mediaPlayer.addListener(this);

        contextWeakReference = new WeakReference<>(context);
    }

    @Override
    public boolean isPlaying() {
        // Reports the play-when-ready intent, so it is true while the player is still buffering or
        // not yet prepared.
        return mediaPlayer == null ? false : mediaPlayer.getPlayWhenReady();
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

        // Setting playWhenReady alone does not restart an ended item; C.TIME_UNSET asks for the
        // item's default position. This path is reached when no completion listener rewound the
        // player in onPlaybackStateChanged.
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

        mediaPlayer.stop();
    }

    @Override
    public void resetMediaPlayer() {

    }

    @Override
    public long getCurrentPosition() {
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        // While the duration is unknown the player returns C.TIME_UNSET, a negative value, not 0.
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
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
    public void seekTo(long location) {
        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.seekTo(location);
    }

    @Override
    public void prepare(OnPreparedListener preparedListener) {
        // Cleared so the next STATE_READY notifies the new listener, even if an earlier source had
        // already made the player ready.
        isMediaPlayerPrepared = false;

        this.preparedListener = preparedListener;

        // The player itself is prepared in setDataSource().
    }

    @Override
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        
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
    public void selectTrack(@Nullable Locale locale) {
        if (mediaPlayer == null) {
            return;
        }
        // A null locale yields "", and Chinese is mapped to "chi"; see localeToLangCode.
        String languageCode = localeToLangCode(locale);

        // buildUpon copies the current parameters and only the preferred audio language changes,
        // so the player re-selects tracks under that preference.
        mediaPlayer.setTrackSelectionParameters(mediaPlayer.getTrackSelectionParameters().buildUpon()
                .setPreferredAudioLanguage(languageCode)
                .build());
    }

    @Override
    public void setDataSource(String dataSource, @Nullable File subtitles) {
        if (mediaPlayer == null) {
            return;
        }
        // The string is passed as-is to MediaItem.fromUri, so it may be a URL or a URI string.
        final MediaItem mediaItem = MediaItem.fromUri(dataSource);

        mediaPlayer.setMediaItem(mediaItem);
        // Loading starts here, and the prepared listener fires on the first STATE_READY after
        // this.
        mediaPlayer.prepare();
    }

    @Override
    public void setDataSource(File videoFile, @Nullable File subtitles) {
        Context context = contextWeakReference.get();
        if (context == null || mediaPlayer == null) {
            return;
        }

        if (subtitles != null) {
            Uri subtitlesUri = Uri.fromFile(subtitles);
            // SELECTION_FLAG_DEFAULT lets the track selector pick this text track without an
            // explicit selection, so its cues reach onCues.
            MediaItem.SubtitleConfiguration subtitle =
                    new MediaItem.SubtitleConfiguration.Builder(subtitlesUri)
                            .setMimeType(MimeTypes.APPLICATION_SUBRIP) // The correct MIME type has to match the subtitles type.
                            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                            .build();
            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(Uri.fromFile(videoFile))
                    .setSubtitleConfigurations(ImmutableList.of(subtitle))
                    .build();

            mediaPlayer.setMediaItem(mediaItem);
            mediaPlayer.prepare();
        } else {
            MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(videoFile));

            mediaPlayer.setMediaItem(mediaItem);
            mediaPlayer.prepare();
        }
    }

    @Override
    public void setDataSource(Context context, int rawResourceId, @Nullable File subtitles) {
        if (mediaPlayer == null) {
            return;
        }

        // The URI carries only the resource id as its path, with no package authority; the context
        // parameter is not consulted.
        Uri rawVideoUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .path(Integer.toString(rawResourceId))
                .build();

        if (subtitles != null) {
            Uri subtitlesUri = Uri.fromFile(subtitles);
            MediaItem.SubtitleConfiguration subtitle =
                    new MediaItem.SubtitleConfiguration.Builder(subtitlesUri)
                            .setMimeType(MimeTypes.APPLICATION_SUBRIP) // The correct MIME type has to match the subtitles type.
                            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                            .build();
            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(rawVideoUri)
                    .setSubtitleConfigurations(ImmutableList.of(subtitle))
                    .build();

            mediaPlayer.setMediaItem(mediaItem);
            mediaPlayer.prepare();
        } else {
            MediaItem mediaItem = MediaItem.fromUri(rawVideoUri);

            mediaPlayer.setMediaItem(mediaItem);
            mediaPlayer.prepare();
        }
    }

    @Override
    public void setOnVideoSizeChanged(VideoSizeChangedListener videoSizeChangedListener) {
        this.videoSizeChangedListener = videoSizeChangedListener;
    }

    /**
     * Notifies the completion listener when playback ends and the prepared listener
     * the first time the player becomes ready.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // Completion is checked first. After notifying, the player is rewound and paused, so the
        // next start() plays from the beginning with playWhenReady already false.
        if (completionListener != null && playbackState == Player.STATE_ENDED) {
            // Rewind to the default position and stay paused
            completionListener.onMediaCompletion();
            mediaPlayer.seekToDefaultPosition();

            pause();
        } else if (preparedListener != null && playbackState == Player.STATE_READY && !isMediaPlayerPrepared) {
            isMediaPlayerPrepared = true;
            preparedListener.onMediaPlayerPrepared();
        }
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        // Cached before notifying, so a listener that calls getVideoWidth or getVideoHeight sees
        // the new values.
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

        // Joins the text of every cue with no separator. An empty cue group produces empty text,
        // which the listener receives when subtitles disappear.
        SpannableStringBuilder subtitlesTextBuilder = new SpannableStringBuilder();
        for (Cue cue : cueGroup.cues) {
            subtitlesTextBuilder.append(cue.text);
        }
        subtitlesListener.onSubtitlesChanged(subtitlesTextBuilder);
    }

    @Override
    public void onRenderedFirstFrame() {
        if (firstFrameRenderedListener != null) {
            firstFrameRenderedListener.onFirstFrameRendered();
        }
    }

    /**
     * Converts a given locale into its 3 letter ISO 639-2 language code ("zho" is mapped to "chi")
     *
     * @return 3 letter language code or an empty string if the locale is null
     */
    private String localeToLangCode(Locale locale) {
        if (locale == null) {
            return "";
        }
        // getISO3Language returns the ISO 639-2/T code. For example, Locale.CHINESE gives "zho",
        // which is returned as "chi", while Locale.GERMAN gives "deu" unchanged.
        String iso639_2_t_code = locale.getISO3Language();
        if (iso639_2_t_code.equals("zho")) {
            iso639_2_t_code = "chi";
        }
        return iso639_2_t_code;
    }
}
