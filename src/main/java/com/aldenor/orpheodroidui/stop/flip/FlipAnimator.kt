package com.aldenor.orpheodroidui.stop.flip

import android.graphics.Camera
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView

/**
 * Turns the layout holding two superimposed images half a turn around its vertical axis through
 * (centerX, centerY): fromView shows for the first quarter turn, toView for the second.
 */
class FlipAnimator(
    private val fromView: ImageView,
    private val toView: ImageView,
    private val centerX: Int,
    private val centerY: Int
) : Animation() {

    private val camera = Camera()
    /**
     * Either 1 or -1, the sign of the rotation.
     */
    private var direction = 1
    /**
     * Set at the half turn, so the views are swapped once per instance.
     */
    private var swapped = false

    init {
        duration = DURATION_MS
        // The final rotation is 0 degrees, so the view ends facing front either way.
        fillAfter = false
        interpolator = AccelerateDecelerateInterpolator()
    }

    /**
     * Turns the other way round.
     */
    fun reverseDirection() {
        direction = -direction
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        // Example: at 0.25 the layout has turned 45 degrees; at 0.75, 135 minus 180 gives -45, and
        // toView turns back to 0.
        var degrees = 180f * interpolatedTime
        // At exactly 0.5 both halves meet at 90 and -90 degrees, where the layout is edge-on, so
        // the swap is not seen.
        if (interpolatedTime >= 0.5f) {
            if (!swapped) {
                swapped = true
                fromView.visibility = View.GONE
                toView.visibility = View.VISIBLE
            }
            // the second half shows toView from its front
            degrees -= 180f
        }

        val matrix = t.matrix
        // save and restore keep the camera's rotation from adding up across frames.
        camera.save()
        camera.rotateY(direction * degrees)
        camera.getMatrix(matrix)
        camera.restore()
        // preTranslate and postTranslate make the rotation pivot on (centerX, centerY) instead of
        // the view's top-left corner.
        matrix.preTranslate(-centerX.toFloat(), -centerY.toFloat())
        matrix.postTranslate(centerX.toFloat(), centerY.toFloat())
    }

    companion object {
        private const val DURATION_MS = 600L
    }
}
