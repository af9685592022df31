package com.aldenor.orpheodroidui.stop.audio;

import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Hands the downloaded audio file to its component, then calls onDownloaded. Written in Java in
 * the component's package, since the path setter is protected.
 */
class DownloadedSourceHandler extends PersistenceHandler {

    private final StopAudioComponent component;
    private final Function0<Unit> onDownloaded;

    DownloadedSourceHandler(StopAudioComponent component, Function0<Unit> onDownloaded) {
        this.component = component;
        this.onDownloaded = onDownloaded;
    }

    @Override
    public void onSuccessLoadSource(SourceDB source) {
        if (source == null) {
            // With a null source, the component keeps its path and onDownloaded is not called.
            return;
        }
        component.setAudioFilePath(source.getFilePath());
        // The path is set first, so the callback already sees it.
        onDownloaded.invoke();
    }
}
