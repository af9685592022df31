package com.aldenor.orpheodroidui.stop.draganddrop

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lock shared by the matching game while an answer is frozen or animating back to its list.
 */
class AnimationState {
    private val animated = AtomicBoolean(false)

    /**
     * The flag itself is returned, so callers can test and set it atomically with compareAndSet.
     */
    fun isAnimated(): AtomicBoolean = animated
}
