/*
 * Turns a SeekBar into a page slider for a ViewPager2. Each page takes PROGRESS_PRECISION_RATIO
 * progress units, so setMax(4) gives max 400 and onDraw draws circle markers for the five stops
 * 0..4. Dragging the thumb fake-drags the pager by a proportional pixel offset. Releasing it snaps
 * both the pager and the bar to the nearest page. Page selections made in the pager flow back into
 * progress through pageChangeCallback.
 */
package com.aldenor.orpheodroidui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.SeekBar

import androidx.annotation.ColorInt
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.viewpager2.widget.ViewPager2

import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidutils.ImageFactory

class PagerSliderView : AppCompatSeekBar, SeekBar.OnSeekBarChangeListener {
  companion object {
    private const val PROGRESS_PRECISION_RATIO = 100
  }

  private var viewPager: ViewPager2? = null

  /**
   * The callback is registered only when the pager already has an adapter. Unregistering first
   * prevents a double registration when the same pager is set again, and the direct onPageSelected
   * call syncs progress right away.
   */
  fun setViewPager(viewPager: ViewPager2?) {
    this.viewPager = viewPager
    if (viewPager?.adapter != null) {
      viewPager.unregisterOnPageChangeCallback(pageChangeCallback)
      viewPager.registerOnPageChangeCallback(pageChangeCallback)
      pageChangeCallback.onPageSelected(viewPager.currentItem)
    }
  }

  /**
   * Progress at the previous fake-drag step, kept so that each change drags only by the
   * difference.
   */
  private var lastProgress = 0f
  private val circlePaint = Paint().apply {
    color = Color.BLACK
    style = Paint.Style.STROKE
    strokeWidth = ImageFactory.convertDpToPixel(context, 2)
    isAntiAlias = true
  }

  private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
      progress = position * PROGRESS_PRECISION_RATIO
    }
  }

  constructor(context: Context) : super(context) {
    init()
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    init()

  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    init()

  }

  fun setThumbColor(@ColorInt color: Int) {
    // Calling mutate lets the recolor avoid changing other users of the same thumb resource.
    val drawable = AppCompatResources.getDrawable(context, R.drawable.slider_fade_seekbar_thumb)?.mutate()
    val layerDrawable = drawable as? LayerDrawable
    val thumbBackgroundDrawable = layerDrawable?.findDrawableByLayerId(R.id.thumb_background_item) as? GradientDrawable
    thumbBackgroundDrawable?.setColor(color)
    thumb = layerDrawable
  }

  fun setTrackColor(@ColorInt color: Int) {
    val progressDrawable = this.progressDrawable?.mutate()
    val layerDrawable = progressDrawable as? LayerDrawable
    val backgroundDrawable = layerDrawable?.findDrawableByLayerId(android.R.id.background) as? GradientDrawable
    val strokeWidth = ImageFactory.convertDpToPixel(context, 2).toInt()
    val dashWidth = ImageFactory.convertDpToPixel(context, 5)
    val dashSize = ImageFactory.convertDpToPixel(context, 3)
    backgroundDrawable?.setStroke(strokeWidth, color, dashWidth, dashSize)
    this.progressDrawable = layerDrawable
    circlePaint.color = color
  }

  private fun init() {
    progressDrawable = AppCompatResources.getDrawable(context, R.drawable.slider_fade_seekbar_track)
    thumb = AppCompatResources.getDrawable(context, R.drawable.slider_fade_seekbar_thumb)
    setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    setOnSeekBarChangeListener(this)
  }

  private fun beginFakeDragViewPager() {
    viewPager?.apply {
      if (!isFakeDragging) {
        beginFakeDrag()
      }
    }
  }

  private fun endFakeDragViewPager() {
    viewPager?.apply {
      if (isFakeDragging) {
        endFakeDrag()
      }
    }
  }

  override fun setMax(max: Int) {
    super.setMax(max * PROGRESS_PRECISION_RATIO)
  }

  override fun onDraw(canvas: Canvas) {
    // Example: a width of 1000, padding of 0 and max 400 give pageCount 4 and step 250, so circles
    // are drawn at x = 0, 250, 500, 750 and 1000.
    val pageCount = max / PROGRESS_PRECISION_RATIO
    val cy = height / 2f
    val cr = ImageFactory.convertDpToPixel(context, 8)
    val step = (width - paddingLeft - paddingRight) / pageCount.toFloat()

    for (i in 0..pageCount) {
      canvas.drawCircle(paddingLeft + i * step, cy, cr, circlePaint)
    }

    // The circles are drawn first so the track and thumb paint over them.
    super.onDraw(canvas)
  }

  override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
    viewPager?.let {
      // Only user drags during a fake drag move the pager, so progress set from onPageSelected
      // does not feed back into it.
      if (fromUser && it.isFakeDragging) {
        val scrollItems = (it.adapter?.itemCount ?: 0) - 1
        if (scrollItems > 0) {
          val pageWidth = it.width
          // Example: progress going from 100 to 150 with max 400, 5 items and a pageWidth of 1080
          // gives -(1080 × 0.125 × 4) = -540px. The sign is negative because moving the thumb
          // right pulls the pages left.
          val offsetPx = -(pageWidth * ((progress - lastProgress) / max) * scrollItems)
          it.fakeDragBy(offsetPx)
          lastProgress = progress.toFloat()
        }
      }
    }
  }

  override fun onStartTrackingTouch(seekBar: SeekBar?) {
    beginFakeDragViewPager()
    lastProgress = progress.toFloat()
  }

  override fun onStopTrackingTouch(seekBar: SeekBar?) {
    // Math.rint rounds to the nearest page: progress 260 becomes page 3, and an exact half such as
    // 250 rounds to the even page, 2.
    val position = Math.rint((progress / PROGRESS_PRECISION_RATIO.toFloat()).toDouble()).toFloat().toInt()
    endFakeDragViewPager()
    viewPager?.currentItem = position
    // Snaps the bar onto the page's stop, so a release at 260 ends at progress 300.
    progress = position * PROGRESS_PRECISION_RATIO
  }
}
