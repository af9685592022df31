/*
 * Shows a quiz stop whose answers are text and/or images read from the stop's TourML properties.
 * onViewCreated reads the display mode and thumbnail format, builds up to four propositions, and
 * hands a shuffled copy to QuizzTextPropositionAdapter. That adapter is laid out as a two-column
 * grid or a single list. After layout, the row height is set so that all rows exactly fill the
 * recycler, and it is recomputed when the configuration changes. The question image loads in the
 * background while a progress bar shows, and the click listener is only set between onStart and
 * onStop.
 */
package com.aldenor.orpheodroidui.stop.quizz.text

import android.graphics.Bitmap
import android.graphics.Color
import android.content.res.Configuration
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidui.FontSize
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.presenters.AssetPresenter
import com.aldenor.orpheodroidui.stop.list.ListItemMarginDecoration
import com.aldenor.orpheodroidui.stop.list.ListThumbnailFormat
import com.aldenor.orpheodroidui.stop.list.grid.CustomGridLayoutManager
import com.aldenor.orpheodroidui.stop.list.grid.GridItemMarginDecoration
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzFragment
import kotlin.math.ceil

open class StopQuizzTextsFragment : StopQuizzFragment() {

    protected lateinit var questionImageView: ImageView
    protected lateinit var recyclerPropositions: RecyclerView
    protected lateinit var pg: ProgressBar
    protected lateinit var propositionsAdapter: QuizzTextPropositionAdapter
    protected lateinit var propositionsContainer: ViewGroup

    protected var propositions = mutableListOf<TextProposition>()
    protected var propositionImageFormat = ListThumbnailFormat.LeftAlign
    protected var propositionGridMode = false
    protected var propositionItemMargin = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.stop_quizz_texts, container, false)

        propositionsContainer = view.findViewById(R.id.stop_quizz_texts_layout_propositions)
        questionTextView = view.findViewById(R.id.stop_quizz_texts_question)
        questionImageView = view.findViewById(R.id.stop_quizz_texts_question_image)
        recyclerPropositions = view.findViewById(R.id.stop_quizz_texts_recycler_propositions)
        pg = view.findViewById(R.id.stop_quizz_texts_pg)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        propositionItemMargin = resources.getDimensionPixelSize(R.dimen.list_item_divider_height)

        // A missing property means grid mode. Any value other than "grid", compared
        // case-insensitively, selects the list.
        propositionGridMode = TourMLManager.getInstance().getProperty(mStop, "quizz_propositions_mode")?.equals("grid", true) ?: true

        TourMLManager.getInstance().getProperty(mStop, "quizz_propositions_thumbnail_type")?.let {
            if (!it.isBlank()) {
                // The property must exactly match a ListThumbnailFormat constant name, or valueOf
                // throws IllegalArgumentException. A blank value keeps LeftAlign.
                propositionImageFormat = ListThumbnailFormat.valueOf(it)
            }
        }

        // Question title
        questionTextView.setTextColor(ThemeManager.getInstance().getColor("theme_quizz_txt_color", Color.BLACK))
        questionTextView.movementMethod = ScrollingMovementMethod()
        questionTextView.text = HtmlCompat.fromHtml(question ?: "", HtmlCompat.FROM_HTML_MODE_COMPACT)
        questionTextView.setTextSize(FontSize.subtitle1)

        // Layout propositions
        propositionsContainer.setBackgroundColor(ThemeManager.getInstance().getColor("theme_quizz_color_tabs_propositions", Color.TRANSPARENT))

        // Display
        pg.visibility = View.VISIBLE

        // The list is cleared first, so a recreated view does not append propositions on top of
        // the previous ones.
        propositions.clear()
        (1..4).forEach {
            // Each proposition keeps its slot number from 1 to 4 as its index, so correct-answer
            // keys still match after shuffling. For example, if slot 2 has blank text and no
            // image, the list becomes 1, 3, 4.
            val text = TourMLManager.getInstance().getProperty(mStop, "quizz_proposition_text_$it") ?: ""
            val image = TourMLManager.getInstance().getAsset(mTour, mStop, "quizz_proposition_image_$it")
            if (text.isNotBlank() || image != null) {
                propositions.add(TextProposition(it, text, image))
            }
        }

        // Set asset image
        val asset = TourMLManager.getInstance().getAsset(mTour, mStop, "quizz_question_image")
        if (asset == null) {
            // With no question image, the whole image area is removed, not just the ImageView.
            view.findViewById<View>(R.id.stop_quizz_texts_question_layout_image).visibility = View.GONE
        }

        initPropositions()

        // The adapter is built before the image starts loading, so the answers appear while the
        // progress bar is still showing.
        initializeBitmap()
    }

    override fun onStart() {
        super.onStart()
        // The tapped view is the answer text view whose tag holds the proposition index, set by
        // the adapter.
        propositionsAdapter.onItemClickListener = View.OnClickListener { onAnswerViewClicked(it) }
    }

    override fun onStop() {
        super.onStop()
        propositionsAdapter.onItemClickListener = null
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updatePropositionsSize()
    }

    protected fun initializeBitmap() {
        val asset = TourMLManager.getInstance().getAsset(mTour, mStop, "quizz_question_image")

        // When there is no asset or the fragment is detached, displayImage(null) still hides the
        // progress bar and the image view.
        if (asset != null && context != null) {
            val bitmapHandler = object : AssetPresenter.BitmapHandler {
                override fun onBitmapLoaded(bitmap: Bitmap?) {
                    displayImage(bitmap)
                }
            }

            // The handler hides the progress bar once the bitmap arrives. If the bitmap is null,
            // the image view is hidden as well.
            AssetPresenter.loadBitmap(dataPersistence, requireContext(), asset, bitmapHandler)
        } else {
            displayImage(null)
        }
    }

    protected fun displayImage(questionImage: Bitmap?) {
        pg.visibility = View.GONE
        if (questionImage != null) {
            questionImageView.setImageBitmap(questionImage)
        } else {
            questionImageView.visibility = View.GONE
        }
    }

    protected fun initPropositions() {
        // Only entries whose value is true are kept, and their keys are passed to the adapter as
        // the indexes to tint as good answers.
        val goodAnswerList = answers
            .filter { it.value == true }
            .toMutableMap()

        propositionsAdapter = buildPropositionsAdapter(goodAnswerList.keys.toList())

        recyclerPropositions.adapter = propositionsAdapter
        // This is possible because row height depends only on itemHeight and the recycler's own
        // size, not on each row's content.
        recyclerPropositions.setHasFixedSize(true)
        if (propositionGridMode) {
            // The grid always uses two columns, which matches the ceil(size / 2.0) row count in
            // updatePropositionsSize.
            recyclerPropositions.layoutManager = CustomGridLayoutManager(context, 2)
            recyclerPropositions.addItemDecoration(GridItemMarginDecoration(propositionItemMargin))
        } else {
            recyclerPropositions.layoutManager = LinearLayoutManager(context)
            recyclerPropositions.addItemDecoration(ListItemMarginDecoration(propositionItemMargin))
        }

        updatePropositionsSize()
    }

    protected open fun updatePropositionsSize() {
        // Posting waits until the recycler has been laid out, so height holds a measured value
        // rather than zero.
        recyclerPropositions.post {
            val rows = if (propositionGridMode) {
                // For example, three propositions in grid mode give ceil(1.5) = 2 rows. With a
                // height of 600 and a margin of 10, the spacing is 10 and itemHeight is (600 - 10)
                // / 2 = 295.
                ceil(propositions.size / 2.0).toInt()
            } else {
                propositions.size
            }

            val height = recyclerPropositions.height
            // Margins fall only between rows, hence rows - 1. In list mode with three rows, height
            // 600 and margin 10, this gives (600 - 20) / 3 = 193.
            val spacing = (rows - 1) * propositionItemMargin
            propositionsAdapter.itemHeight = (height - spacing) / rows
        }
    }

    protected open fun buildPropositionsAdapter(restoreGoodAnswer: List<String>): QuizzTextPropositionAdapter {
        // shuffled() returns a new list, so the display order is random while the propositions
        // field keeps slot order. Subclasses can override this to supply a different adapter.
        return QuizzTextPropositionAdapter(propositions.shuffled(),
                        propositionImageFormat, restoreGoodAnswer, colorRightAnswer)
    }
}
