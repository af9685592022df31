/*
 * Shows an image-based quiz question: a question text, an optional question image and up to four
 * proposition images, each loaded asynchronously through AssetPresenter. The proposition keys 1 to
 * 4 are shuffled once per view creation. That one shuffled order decides both which key each of
 * the four image slots carries and which slots the answers map sends to animateGreen. Each slot
 * keeps its key in the image view's tag and forwards clicks to onAnswerViewClicked. Slots whose
 * asset is missing or loads as a null bitmap are hidden, and so is the question image area in the
 * same case.
 */
package com.aldenor.orpheodroidui.stop.quizz

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.text.HtmlCompat
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidui.BrateriaTextView
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.FontSize
import com.aldenor.orpheodroidui.presenters.AssetPresenter

open class StopQuizzImagesFragment: StopQuizzFragment() {
    private lateinit var container1: ViewGroup
    private lateinit var container2: ViewGroup
    private lateinit var container3: ViewGroup
    private lateinit var container4: ViewGroup
    private lateinit var imageView1: ImageView
    private lateinit var imageView2: ImageView
    private lateinit var imageView3: ImageView
    private lateinit var imageView4: ImageView
    private lateinit var pg1: ProgressBar
    private lateinit var pg2: ProgressBar
    private lateinit var pg3: ProgressBar
    private lateinit var pg4: ProgressBar
    protected lateinit var questionImageView: ImageView
    private lateinit var pg: ProgressBar
    private lateinit var propositionsContainer: LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.stop_quizz_images, container, false)
        container1 = view.findViewById(R.id.stop_quizz_images_layout_image1)
        container2 = view.findViewById(R.id.stop_quizz_images_layout_image2)
        container3 = view.findViewById(R.id.stop_quizz_images_layout_image3)
        container4 = view.findViewById(R.id.stop_quizz_images_layout_image4)
        imageView1 = view.findViewById(R.id.stop_quizz_images_image1)
        imageView2 = view.findViewById(R.id.stop_quizz_images_image2)
        imageView3 = view.findViewById(R.id.stop_quizz_images_image3)
        imageView4 = view.findViewById(R.id.stop_quizz_images_image4)
        pg1 = view.findViewById(R.id.stop_quizz_images_pg1)
        pg2 = view.findViewById(R.id.stop_quizz_images_pg2)
        pg3 = view.findViewById(R.id.stop_quizz_images_pg3)
        pg4 = view.findViewById(R.id.stop_quizz_images_pg4)
        // questionTextView is declared in the parent class; it has to be assigned here, before
        // onViewCreated styles it.
        questionTextView = view.findViewById(R.id.stop_quizz_images_question)
        propositionsContainer = view.findViewById(R.id.stop_quizz_images_layout_images)

        pg = view.findViewById(R.id.stop_quizz_images_pg)
        questionImageView = view.findViewById(R.id.stop_quizz_images_question_image)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Falls back to black when the theme defines no quiz text color.
        val themeTextColor: Int = ThemeManager.getInstance().getColor("theme_quizz_txt_color", Color.BLACK)
        questionTextView.setTextColor(themeTextColor)
        questionTextView.setTextSize(FontSize.subtitle1)

        // A random permutation of 1..4, e.g. [3, 1, 4, 2], puts proposition 3 in the first slot
        // and proposition 1 in the second; each key appears exactly once.
        val randomIndices = (1..4).shuffled()

        (answers)?.let { answer ->
            if (answer.isNotEmpty()) {
                // Answer keys are the strings "1" to "4"; only entries set to true get
                // highlighted. Highlighting follows the shuffled key each of imageView1..4 holds.
                if (answer[randomIndices[0].toString()] == true) {
                    animateGreen(imageView1)
                }
                if (answer[randomIndices[1].toString()] == true) {
                    animateGreen(imageView2)
                }
                if (answer[randomIndices[2].toString()] == true) {
                    animateGreen(imageView3)
                }
                if (answer[randomIndices[3].toString()] == true) {
                    animateGreen(imageView4)
                }
            }
        }


        // The question text scrolls inside its own view; HTML is rendered in compact mode, and a
        // null question shows as empty text.
        questionTextView.movementMethod = ScrollingMovementMethod()
        questionTextView.text = HtmlCompat.fromHtml(
            (question) ?: "",
            HtmlCompat.FROM_HTML_MODE_COMPACT
        )

        // The propositions background changes only when the theme defines this property; otherwise
        // the layout's own background stays.
        ThemeManager.getInstance().getProperty<Int>("theme_quizz_color_tabs_propositions")?.let {

            propositionsContainer.setBackgroundColor(it)
        }

        initAnswerView(container1, imageView1, pg1, randomIndices[0].toString())
        initAnswerView(container2, imageView2, pg2, randomIndices[1].toString())
        initAnswerView(container3, imageView3, pg3, randomIndices[2].toString())
        initAnswerView(container4, imageView4, pg4, randomIndices[3].toString())
        initializeBitmap()
    }

    protected fun initAnswerView(container: ViewGroup, imageView: ImageView, pg: ProgressBar, answerIndex: String) {
        // Without an attached context nothing is loaded or hidden, so the slot's progress bar
        // stays visible.
        val ctx = context ?: return

        // The asset name embeds the slot's key, e.g. quizz_proposition_image_3; the elvis branch
        // hides the whole slot when the chain yields null, as when no such asset exists.
        TourMLManager.getInstance().getAsset(mTour, mStop, "quizz_proposition_image_$answerIndex")?.let { asset ->
            imageView.tag = answerIndex
            imageView.setOnClickListener(this::onAnswerViewClicked)
            AssetPresenter.loadBitmap(
                dataPersistence,
                ctx,
                asset,
                object : AssetPresenter.BitmapHandler {
                    override fun onBitmapLoaded(bitmap: Bitmap?) {
                        // The progress bar is hidden whatever the result; a null bitmap hides the
                        // slot's container rather than leaving an empty image.
                        pg.visibility = View.GONE
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap)
                        } else {
                            container.visibility = View.GONE
                        }
                    }
                }
            )
        } ?: container.setVisibility(View.GONE)
    }

    private fun initializeBitmap() {

        // When the chain yields null, as with no question image asset or no context at this point,
        // displayImage(null) collapses the image area; otherwise displayImage runs from the load
        // callback.
        TourMLManager.getInstance().getAsset(mTour, mStop, "quizz_question_image")?.let{ asset ->
            context?.let { context ->
                AssetPresenter.loadBitmap(
                    dataPersistence,
                    context,
                    asset,
                    object : AssetPresenter.BitmapHandler {
                        override fun onBitmapLoaded(bitmap: Bitmap?) {
                            displayImage(bitmap)
                        }
                    }
                )
            }
        } ?: displayImage(null)
    }

    /**
     * Hides the spinner first, then either shows the bitmap or collapses both the wrapper layout
     * and the image view so that no empty space remains.
     */
    private fun displayImage(questionImage: Bitmap?) {
        pg.visibility = View.GONE
        if (questionImage != null) {
            questionImageView.setImageBitmap(questionImage)
        } else {
            view?.findViewById<View>(R.id.stop_quizz_images_question_layout_image)?.visibility =
                View.GONE
            questionImageView.visibility = View.GONE
        }
    }
}
