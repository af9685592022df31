package com.aldenor.orpheodroidui.stop.list.grid

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/**
 * Vertical grid of spanCount columns.
 */
open class CustomGridLayoutManager(context: Context?, spanCount: Int) : GridLayoutManager(context, spanCount)
