package com.aldenor.orpheodroidui.stop.draganddrop.view.game

import android.media.MediaPlayer
import io.reactivex.disposables.Disposable

/**
 * Stops and releases the question's player when its subscription is disposed.
 */
class MediaPlayerDisposable(private val mediaPlayer: MediaPlayer) : Disposable {
    /**
     * Volatile, so isDisposed sees the latest value from any thread.
     */
    @Volatile
    private var disposed = false

    override fun dispose() {
        if (disposed) {
            return
        }
        // Marked before stopping, so a second call returns at once and never touches a released
        // player.
        disposed = true
        try {
            mediaPlayer.stop()
        } catch (e: IllegalStateException) {
            // Not prepared or already stopped: nothing to stop
        }
        // Runs even when stop threw, so the player is always released.
        mediaPlayer.release()
    }

    override fun isDisposed(): Boolean = disposed
}
