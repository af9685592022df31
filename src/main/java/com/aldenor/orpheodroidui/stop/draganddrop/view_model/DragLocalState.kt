package com.aldenor.orpheodroidui.stop.draganddrop.view_model

import android.view.View

/**
 * Local state of a drag: the source view, whether a target took the drop, and the dragged
 * answer's index.
 */
class DragLocalState(val view: View, var isDropped: Boolean, val answerIndex: Int)
