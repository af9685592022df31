package com.aldenor.orpheodroidui.stop.juxtapose

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.math.MathUtils

/**
 * Slider progress bar. Progress range is from min to max. Orientation can be horizontal or vertical. [onProgressChangeListener] can be updated any time and will be called when progress
 * value is effectively updated.
 */
class JuxtaposeSliderView : View {
    /**
     * Slider orientation
     */
    var orientation = Orientation.Horizontal

    /**
     * Slider min value
     */
    var min: Int = 0
        set(value) {
            // Setting min above max stores max instead, so min never exceeds max; set max first
            // when widening the range upward.
            field = if (value > max) max else value
        }

    /**
     * Slider max value
     */
    var max: Int = 100
        set(value) {
            // Setting max below min stores min instead, so max never falls below min.
            field = if (value < min) min else value
        }

    /**
     * Current slider progress in the min - max range
     */
    var progress: Int = min
        set(value) {
            // Values outside min..max are clamped, e.g. with range 0..100 a value of 130 becomes
            // 100.
            val cappedValue = MathUtils.clamp(value, min, max)
            when (cappedValue) {
                // An unchanged value after clamping skips the listener, so repeated touches at the
                // same spot fire no callback.
                field -> {}
                else -> {
                    field = cappedValue
                    onProgressChangeListener?.invoke(cappedValue)
                }
            }
        }

    /**
     * Progress change listener is called when progress value is effectively update
     */
    var onProgressChangeListener: ((Int) -> Unit)? = null

    /**
     * Orientation constants.
     */
    enum class Orientation {
        Horizontal,
        Vertical
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?) : super(context)

    /**
     * Set progress from 0 to 100 based on touch position
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val position: Float
        val size: Int
        when (orientation) {
            Orientation.Horizontal -> {
                // A null event counts as position 0.
                position = event?.x ?: 0f
                size = this.width
            }
            Orientation.Vertical -> {
                position = event?.y ?: 0f
                size = this.height
            }
        }
        // Position over size scaled to 0..100, e.g. x = 270 on a 540 px wide view gives 50; the
        // setter then clamps this into min..max, so a range other than 0..100 is not mapped
        // linearly. A zero size gives an infinite or NaN ratio before clamping.
        progress = (position / size * 100).toInt()
        // Every touch event is consumed so the slider keeps receiving the rest of the gesture.
        return true
    }
}
