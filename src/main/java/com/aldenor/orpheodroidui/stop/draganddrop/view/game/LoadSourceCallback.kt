package com.aldenor.orpheodroidui.stop.draganddrop.view.game

import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidmodel.SourceDB
import io.reactivex.SingleEmitter

/**
 * Emits the saved source that a persistence read found; a missing source is an error.
 */
class LoadSourceCallback(private val subscriber: SingleEmitter<SourceDB>) : PersistenceHandler() {

    /**
     * A successful read that finds no source still fails the single, so subscribers have a single
     * error path for both cases.
     */
    override fun onSuccessLoadSource(source: SourceDB?) {
        if (source == null) {
            subscriber.tryOnError(NoSuchElementException("Source not saved"))
        } else {
            subscriber.onSuccess(source)
        }
    }

    /**
     * A null error is replaced so the single never stays pending.
     */
    override fun onFailure(error: Throwable?) {
        subscriber.tryOnError(error ?: Exception("Source not loaded"))
    }
}
