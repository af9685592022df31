/*
 * A persistence callback bound to one video component. When the source loads, it stores the file
 * path on the component and then runs the given callback, in that order, so the callback sees the
 * path already set.
 */
package com.aldenor.orpheodroidui.stop.video;

import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Hands the downloaded video file to its component, then calls onDownloaded.
 */
class DownloadedSourceHandler extends PersistenceHandler {

    private final StopVideoComponent component;
    private final Function0<Unit> onDownloaded;

    DownloadedSourceHandler(StopVideoComponent component, Function0<Unit> onDownloaded) {
        this.component = component;
        this.onDownloaded = onDownloaded;
    }

    @Override
    public void onSuccessLoadSource(SourceDB source) {
        // A null source leaves the component unchanged and skips onDownloaded, so the caller is
        // never notified in that case.
        if (source == null) {
            return;
        }
        component.setVideoFilePath(source.getFilePath());
        onDownloaded.invoke();
    }
}
