package com.aldenor.orpheodroidcontroller.download.tourml;

/**
 * Pause and cancel flags shared between the UI and a download thread, which blocks in
 * {@link #waitIfPaused()} while paused. Cancelling wakes a paused thread.
 */
public class ThreadControl {

    private boolean paused;
    private boolean cancelled;

    public synchronized void pause() {
        // No notify is needed: nothing waits for a pause to begin.
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    public synchronized void cancel() {
        cancelled = true;
        notifyAll();
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    public synchronized void waitIfPaused() throws InterruptedException {
        // The loop re-checks after each wake-up, whether spurious or on resume. Once cancelled it
        // returns even while paused, so the caller must test isCancelled afterwards.
        while (paused && !cancelled) {
            wait();
        }
    }
}
