package com.aldenor.orpheodroidui.stop.player;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidui.stop.player.controller.IMediaPlayerController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The player of one media stop: the control bar (MediaController) and the player
 * (IMediaPlayerController) it drives. init builds the controls, then downloads the media; once it
 * is on the device the player is rebuilt around the file. Subclasses choose the controls, the
 * asset and the player.
 */
public abstract class StopMediaComponent implements MediaController.MediaPlayerControl,
        MediaController.OnProgressChangedListener,
        IMediaPlayerController.OnPreparedListener,
        IMediaPlayerController.OnCompletionListener {

    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    protected final IDataPersistence dataPersistence;
    protected StopFragment stopFragment;
    protected String mDescription;

    private MediaController mediaController;
    private IMediaPlayerController mediaPlayerController;
    private MediaController.OnProgressChangedListener progressChangedListener;
    private IMediaPlayerController.OnCompletionListener completionListener;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public StopMediaComponent(IDataPersistence dataPersistence) {
        this.dataPersistence = dataPersistence;
    }

    /**
     * The controls are built before the download starts, so they exist whenever the player is
     * built.
     */
    public void init(StopFragment fragment, ViewGroup anchorView) {
        this.stopFragment = fragment;
        initMediaController(anchorView, fragment);
        downloadAsset(() -> {
            onMediaDownloaded();
            return Unit.INSTANCE;
        });
    }

    protected abstract void initMediaController(ViewGroup anchorView, StopFragment stopFragment);

    /**
     * Builds the player around the downloaded media; may run before the download ends, with no
     * media yet.
     */
    protected abstract void initMediaPlayerController();

    /**
     * Fetches the stop's media, then calls onDownloaded (from any thread).
     */
    protected abstract void downloadAsset(Function0<Unit> onDownloaded);

    /**
     * A player built before the media arrived has nothing to play: it is dropped and built again
     * around the file, on the main thread, while the stop is on screen.
     */
    private void onMediaDownloaded() {
        // onDownloaded may come from any thread; the player is built on the main thread.
        mainHandler.post(() -> {
            // Once the fragment is gone, no player is built for a stop no longer shown.
            if (stopFragment == null || !stopFragment.isAdded()) {
                return;
            }
            // The earlier player is released first so two players never hold the media at once.
            if (mediaPlayerController != null) {
                mediaPlayerController.release();
                mediaPlayerController = null;
            }
            initMediaPlayerController();
        });
    }

    public MediaController getMediaController() {
        return mediaController;
    }

    public void setMediaController(MediaController mediaController) {
        this.mediaController = mediaController;
    }

    public IMediaPlayerController getMediaPlayerController() {
        return mediaPlayerController;
    }

    public void setMediaPlayerController(IMediaPlayerController mediaPlayerController) {
        this.mediaPlayerController = mediaPlayerController;
    }

    public MediaController.OnProgressChangedListener getProgressChangedListener() {
        return progressChangedListener;
    }

    public void setProgressChangedListener(MediaController.OnProgressChangedListener progressChangedListener) {
        this.progressChangedListener = progressChangedListener;
    }

    public void setOnCompletionListener(IMediaPlayerController.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public String getDescription() {
        return mDescription;
    }

    // region MediaController.MediaPlayerControl

    @Override
    public void start() {
        if (mediaPlayerController != null) {
            mediaPlayerController.start();
        }
        // The controls are updated even with no player, so they show the stopped state.
        updateControls();
    }

    @Override
    public void pause() {
        if (mediaPlayerController != null) {
            mediaPlayerController.pause();
        }
        updateControls();
    }

    @Override
    public int getDuration() {
        // With no player, the controls read 0. The long values are narrowed to int milliseconds.
        return mediaPlayerController == null ? 0 : (int) mediaPlayerController.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayerController == null ? 0 : (int) mediaPlayerController.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        if (mediaPlayerController != null) {
            mediaPlayerController.seekTo(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayerController != null && mediaPlayerController.isPlaying();
    }

    /**
     * The players give no buffering state; the media is a local file.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean hasDescription() {
        // A description of blanks only counts as none.
        return mDescription != null && !mDescription.trim().isEmpty();
    }

    // endregion

    /**
     * Plays again after a pause.
     */
    public void resume() {
        start();
    }

    /**
     * Stops and releases the player; a later resumeState builds a new one.
     */
    public void stop() {
        IMediaPlayerController player = mediaPlayerController;
        // Cleared before stopping, so anything called during stop or release sees no player.
        mediaPlayerController = null;
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                LOG.debug("Player stopped before it was prepared");
            }
            // Reached even when stop threw, so the player is always released.
            player.release();
        }
        updateControls();
    }

    public void showMediaController() {
        if (mediaController != null) {
            mediaController.show();
        }
    }

    public void hideMediaController() {
        if (mediaController != null) {
            mediaController.hide();
        }
    }

    public void switchControlsVisibility() {
        if (mediaController == null) {
            return;
        }
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    /**
     * The fragment is visible again: the controls catch up with the player.
     */
    public void attach() {
        updateControls();
    }

    public void detach() {
    }

    /**
     * Called once the player is prepared and positioned: the controls show its state.
     */
    public void checkSync() {
        updateControls();
    }

    /**
     * The Media3 players rewind and pause only after they report the end: the controls catch up
     * once they have.
     */
    @Override
    public void onMediaCompletion() {
        if (completionListener != null) {
            completionListener.onMediaCompletion();
        }
        // Posted rather than called, so the update runs on the main thread after this callback
        // returns.
        mainHandler.post(this::updateControls);
    }

    @Override
    public void onProgressChanged(long progress) {
        if (progressChangedListener != null) {
            progressChangedListener.onProgressChanged(progress);
        }
    }

    private void updateControls() {
        if (mediaController != null) {
            mediaController.updateStates();
        }
    }
}
