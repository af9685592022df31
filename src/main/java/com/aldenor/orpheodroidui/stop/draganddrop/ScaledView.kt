package com.aldenor.orpheodroidui.stop.draganddrop

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Image of an answer cell; its drawable is the bitmap of the drag shadow.
 */
class ScaledView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs)
