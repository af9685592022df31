package com.aldenor.orpheodroidui.stop.quizz;

/**
 * A scroll view whose scrolling can be turned off, so a touch moves a dragged piece instead.
 */
public interface ILockableScrollView {
    /**
     * false stops scrolling so touches reach the dragged piece; true restores it.
     */
    void setScrollingEnabled(boolean enabled);
}
