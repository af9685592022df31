/*
 * Shows a survey stop with a question, an optional image, and either radio answers or a star
 * rating bar, plus a send button. onCreateView inflates the layout and binds the widgets.
 * onViewCreated then fills them from the stop's TourML properties and colours. On send,
 * getCurrentRate reads the answer, which goes to analytics before startNext closes this screen and
 * opens the referenced next stop. The protected open methods are hooks that subclasses can
 * override.
 */
package com.aldenor.orpheodroidui.stop.survey

import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager
import com.aldenor.orpheodroidui.FontSize
import com.aldenor.orpheodroidui.BrateriaTextView
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.managers.AnalyticsManager
import com.aldenor.orpheodroidui.presenters.AssetPresenter
import com.aldenor.orpheodroidui.stop.StopFactory
import com.aldenor.orpheodroidui.stop.StopFragment

@Suppress("TooManyFunctions")
open class StopSurveyFragment : StopFragment() {

    companion object {

        /**
         * Keys of properties read from mStop through TourMLManager. PROP_ANSWER_PREFIX gets a
         * 1-based number appended, for example "survey_answer_3".
         */
        const val PROP_QUESTION = "survey_question"
        const val PROP_IMAGE = "survey_image"
        const val PROP_ANSWER_PREFIX = "survey_answer_"
        const val PROP_NEXT_POI_REF = "survey_next_poi_ref"
        const val PROP_TXT_COLOR = "survey_txt_color"
        const val PROP_NEXT_TXT_COLOR = "survey_next_txt_color"
        const val PROP_NEXT_BG_COLOR = "survey_next_bg_color"
        const val PROP_BG_COLOR = "survey_bg_color"

        /**
         * Translation keys, always resolved for the default locale.
         */
        const val TRANSLATION_ERROR_NO_ANSWER = "stop_survey_error_no_answer"
        const val TRANSLATION_BTN_SEND = "stop_survey_button_send"
    }

    /**
     * Widgets
     */
    protected lateinit var txtQuestion: BrateriaTextView
    protected lateinit var imgSurvey: ImageView
    protected lateinit var btnSend: TextView
    protected lateinit var ratingBar: RatingBar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The widgets are lateinit, so they must be bound here before onViewCreated reads them.
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(
            R.layout.stop_survey,
            container,
            false
        )
        txtQuestion = view.findViewById(R.id.stop_survey_txt_question)
        imgSurvey = view.findViewById(R.id.stop_survey_img)
        btnSend = view.findViewById(R.id.stop_survey_btn_send)
        ratingBar = view.findViewById(R.id.stop_survey_rating_bar)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The keycode is only checked for presence. When it is missing, a dialog that cannot be
        // cancelled is shown, and its OK button finishes the activity; the rest of the setup below
        // still runs.
        val keycode = TourMLManager.getInstance().getIntProperty(mStop, "keycode")
        if (keycode == null) {
            AlertDialog.Builder(view.context)
                .setTitle("Error")
                .setMessage("POI is missing keycode")
                .setPositiveButton(getString(R.string.ui_ok)) { _, _ -> finishActivity() }
                .setCancelable(false)
                .show()
        }

        txtQuestion.text = TourMLManager.getInstance().getProperty(mStop, PROP_QUESTION)
        txtQuestion.setTextSize(FontSize.H6)
        // A missing or blank question is hidden so it takes no space.
        txtQuestion.visibility =
            if (txtQuestion.text.isNullOrBlank()) View.GONE else View.VISIBLE

        initImage()

        btnSend.text = TranslationManager.getInstance()
            .getTranslationForDefaultLocale(context, TRANSLATION_BTN_SEND)
        btnSend.setOnClickListener { onSendClicked() }

        // Each colour property is optional; when it is absent, the layout's own colour is kept.
        TourMLManager.getInstance()
            .getColorProperty(mStop, PROP_TXT_COLOR)?.toInt()?.let {
                txtQuestion.setTextColor(it)
            }
        TourMLManager.getInstance()
            .getColorProperty(mStop, PROP_NEXT_TXT_COLOR)?.toInt()?.let {
                btnSend.setTextColor(it)
            }
        TourMLManager.getInstance()
            .getColorProperty(mStop, PROP_NEXT_BG_COLOR)?.toInt()?.let {
                ViewCompat.setBackgroundTintList(btnSend, ColorStateList.valueOf(it))
            }
        TourMLManager.getInstance()
            .getColorProperty(mStop, PROP_BG_COLOR)?.toInt()?.let {
                view.setBackgroundColor(it)
            }

        // The orange tint is reused for secondary progress, while empty stars take a light gray
        // so they stand apart from filled ones.
        ratingBar.progressTintList = ColorStateList.valueOf(Color.parseColor("#FF9800"))
        ratingBar.progressBackgroundTintList = ColorStateList.valueOf(Color.LTGRAY)
        ratingBar.secondaryProgressTintList = ratingBar.progressTintList

        val answers = view.findViewById<RadioGroup>(R.id.stop_survey_answers)
        // Answers are looked up from survey_answer_1 to survey_answer_11, and missing or empty
        // ones are skipped. Any non-empty answer hides the rating bar, so radio answers and the
        // rating bar are never shown together.
        for (i in 1 .. 11) {
            val propAns = TourMLManager.getInstance().getProperty(mStop, PROP_ANSWER_PREFIX + i)
            if (!propAns.isNullOrEmpty()) {
                val radio = RadioButton(context)
                radio.text = propAns
                radio.visibility =  View.VISIBLE
                ratingBar.visibility =  View.GONE
                answers.addView(radio)
            }
        }
    }

    protected open fun onSendClicked() {
        // A detached fragment has no context, so nothing is sent.
        val context = context ?: return
        val answer  = getCurrentRate()
        // A null rate means nothing was chosen. A toast is shown, and neither analytics nor
        // navigation happens.
        if (answer == null) {
            Toast.makeText(
                context,
                TranslationManager.getInstance()
                       .getTranslationForDefaultLocale(context,
                           TRANSLATION_ERROR_NO_ANSWER), Toast.LENGTH_SHORT).show()
            return
        }

        // Send result to analytics
        if (mTour != null && mStop != null) {
            // The answer is sent as a float string, e.g. "3.0" for the third radio button.
            AnalyticsManager.sendSurveyAnswer(context, mTour!!, mStop!!, answer.toString())
        }

        // next POI
        startNext()
    }

    protected open fun startNext() {
        val activity = activity ?: return
        // The current activity is finished first. If the next-stop property is absent or no stop
        // with that id exists in the tour, the survey just closes.
        finishActivity()

        val nextStopId = TourMLManager.getInstance().getProperty(mStop, PROP_NEXT_POI_REF)

        if (nextStopId != null) {
            TourMLManager.getInstance().getStopById(mTour, nextStopId)?.let {
                startActivity(StopFactory.stopActivityIntent(activity, it))
            }
        }
    }

    protected open fun initImage() {

        // The image comes from the PROP_IMAGE asset, and the view is hidden when there is none.
        val survey = TourMLManager.getInstance().getAsset(mTour, mStop, PROP_IMAGE)

        imgSurvey.visibility = if (survey == null) View.GONE else View.VISIBLE

        survey?.let {
            imgSurvey.let {
                AssetPresenter.loadBitmapInto(requireContext(), dataPersistence, survey, imgSurvey)
            }
        }
    }

    protected open fun getCurrentRate(): Float? {
        // Returns the 1-based position of the checked child, e.g. the third button gives 3.0.
        // Positions follow the buttons actually added, so if survey_answer_2 was empty,
        // survey_answer_3 sits at position 2 and gives 2.0. Each child is cast to RadioButton.
        val radioGroup = requireView().findViewById<RadioGroup>(R.id.stop_survey_answers)
        val count = radioGroup.childCount
        for (i in 0 until count) {
            val radio = radioGroup.getChildAt(i)
            if ((radio as RadioButton).isChecked) {
                return (i + 1).toFloat()
            }
        }
        // With no radio button checked, the rating bar decides. A rating below 1, including the
        // untouched 0, counts as no answer.
        return if (ratingBar.rating < 1.0f) null else ratingBar.rating
    }

    /**
     * The orientation follows the user's sensor settings, and this stop has nothing to clear,
     * pause, refresh or resume.
     */
    override fun preferredScreenOrientation() = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    override fun clear() {}
    override fun pause() {}
    override fun refresh() {}
    override fun resume() {}
}
