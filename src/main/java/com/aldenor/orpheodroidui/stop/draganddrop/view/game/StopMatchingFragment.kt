/*
 * Runs a matching game in which answer images are placed onto option slots held in two
 * RecyclerViews. A GamePresenter loads the stop's game and calls back through the GameView methods
 * to set the question, fill both adapters, report each result and end the game. onViewCreated
 * wires the views, theme colours, layout managers and drop targets, and restores saved adapter
 * state and audio position before it calls presenter.loadGame. A wrong answer arrives as
 * revertResult, which animates a copy of the answer image back to the answers area. animationState
 * is the shared lock that freeze sets and that the animation clears when it finishes.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view.game

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidmodel.SourceDB
import com.aldenor.orpheodroidui.FontSize
import com.aldenor.orpheodroidui.BrateriaTextView
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.StopFactory
import com.aldenor.orpheodroidui.stop.StopFragment
import com.aldenor.orpheodroidui.stop.draganddrop.AnimationState
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerConsumer
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerDropListener
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.AnswerGameListener
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.AnswersAdapter
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.GameHelper
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.OptionsAdapter
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.OptionsLayoutManager
import com.aldenor.orpheodroidui.stop.draganddrop.model.GameAsset
import com.aldenor.orpheodroidui.stop.draganddrop.model.OptionRaw
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption
import com.aldenor.orpheodroidutils.ImageFactory

/**
 * Fragment managing matching type Game
 */
open class StopMatchingFragment : StopFragment(), AnswerGameListener, GameView {

    /**
     * Starts true; after a restore it takes the saved value, which defaults to false when the key
     * is missing.
     */
    protected var isPlaying = true
    /**
     * Read from a boolean resource in onViewCreated; updateOptionsContainerSize uses it to decide
     * whether the computed card size goes to item width or item height.
     */
    protected var isHorizontalOptionsEnabled: Boolean = false
    /**
     * Shared lock: true while a return animation runs or after freeze; animateBack does nothing
     * while it is set.
     */
    protected val animationState = AnimationState()

    protected lateinit var optionsRecyclerView: RecyclerView
    protected lateinit var answersRecyclerView: RecyclerView
    protected lateinit var wrapperRelativeLayout: ViewGroup
    protected lateinit var optionsLayout: ViewGroup
    protected lateinit var answersRelativeLayout: ViewGroup
    protected lateinit var questionTextView: BrateriaTextView
    protected lateinit var progressBar: View

    /**
     * Defaults used only until colorsInit reads the theme, which falls back to these same colours
     * when a key is absent.
     */
    protected var colorRightAnswer: Int = Color.GREEN
    protected var colorWrongAnswer: Int = Color.RED

    /**
     * Created with the fragment and reused; the options adapter calls back into the fragment only
     * between onAttach and onDetach.
     */
    protected var optionsAdapter = OptionsAdapter()
    protected var answersAdapter = AnswersAdapter()

    protected val presenter = GamePresenter()
    /**
     * State restored from the saved bundle and read by renderGame to rebuild both adapters; empty
     * lists mean a fresh board.
     */
    protected var optionsRaw: MutableList<OptionRaw> = mutableListOf()
    protected var answersRaw: MutableList<Int> = mutableListOf()

    /**
     * Bundle keys that onSaveInstanceState writes and onViewCreated reads, so both sides must use
     * the same names.
     */
    companion object {
        const val RAW_OPTION = "RAW_OPTION"
        const val RAW_ANSWER = "RAW_ANSWER"
        const val SAVED_INSTANCE_IS_PLAYING = "IsPlaying"
        const val SAVED_INSTANCE_PREVIOUS_POSITION = "PreviousPosition"
    }

    /**
     * Passing false for attachToRoot leaves attaching to the fragment manager while still using
     * the container's LayoutParams.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        return inflater.inflate(R.layout.activity_matching, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        isHorizontalOptionsEnabled = resources.getBoolean(R.bool.optionsRecycleViewHorizontal)
        answersRelativeLayout = view.findViewById(R.id.answersRelativeLayout)
        optionsLayout = view.findViewById(R.id.optionsLayout)
        wrapperRelativeLayout = view.findViewById(R.id.wrapperRelativeLayout)
        optionsRecyclerView = view.findViewById(R.id.optionsRecyclerView)
        answersRecyclerView = view.findViewById(R.id.answersRecyclerView)
        questionTextView = view.findViewById(R.id.questionTextView)
        progressBar = view.findViewById(R.id.progressBar)

        // -1 stands for no saved audio position and is passed on to presenter.loadGame as is.
        var previousPosition = -1
        if (savedInstanceState != null) {
            // A missing saved list falls back to an empty one, which renderGame treats like a
            // first start.
            optionsRaw = savedInstanceState.getParcelableArrayList<OptionRaw>(RAW_OPTION)
                ?.toMutableList()
                ?: mutableListOf()
            answersRaw = savedInstanceState.getIntegerArrayList(RAW_ANSWER)?.toMutableList()
                ?: mutableListOf()
            previousPosition = savedInstanceState.getInt(SAVED_INSTANCE_PREVIOUS_POSITION, -1)
            isPlaying = savedInstanceState.getBoolean(SAVED_INSTANCE_IS_PLAYING, false)
        }

        // Quiz theme colors init
        colorsInit()

        // Must come before loadGame so the presenter's callbacks reach this fragment.
        presenter.setView(this)

        // The background is changed only when the theme defines this property, so the non-null
        // assertion below relies on this check.
        if (ThemeManager.getInstance()
                .getProperty<Int>("theme_quizz_color_tabs_propositions") != null
        ) {
            answersRelativeLayout.setBackgroundColor(
                ThemeManager.getInstance()
                    .getProperty("theme_quizz_color_tabs_propositions")!!
            )

        }

        // Four columns in horizontal mode and two otherwise; renderGame may later replace the
        // column count with the number of options.
        val isHorizontalOptionsEnabled = resources.getBoolean(R.bool.optionsRecycleViewHorizontal)
        when (isHorizontalOptionsEnabled) {
            true -> optionsRecyclerView.layoutManager = OptionsLayoutManager(context, 4)
            false -> optionsRecyclerView.layoutManager = OptionsLayoutManager(context, 2)
        }
        optionsRecyclerView.adapter = optionsAdapter

        // Asks persistence for the first source of the stop's target background asset; if no
        // bitmap can be built from its file path, the list keeps its current background.
        dataPersistence.getSourceByUri(
            TourMLManager.getInstance()
                .getAsset(mTour, mStop, "matching_targets_bg_image")?.sourceList?.first()?.uri,
            object : PersistenceHandler() {
                override fun onSuccessLoadSource(source: SourceDB) {
                    val bm = ImageFactory.createBitmapFromFilePath(
                        context,
                        source.filePath
                    )
                    bm?.let {
                        optionsRecyclerView.background = BitmapDrawable(resources, it)
                    }
                }
            }
        )

        // Both branches of the when are covered, so the answers list always gets a linear manager
        // in one orientation.
        val isHorizontalAnswersEnabled = resources.getBoolean(R.bool.answerRecycleViewHorizontal)
        when {
            isHorizontalAnswersEnabled -> answersRecyclerView.layoutManager = LinearLayoutManager(
                context,
                LinearLayoutManager.HORIZONTAL,
                false
            )
            !isHorizontalAnswersEnabled -> answersRecyclerView.layoutManager = LinearLayoutManager(
                context,
                LinearLayoutManager.VERTICAL,
                false
            )
        }

        answersRecyclerView.adapter = answersAdapter

        // Keeps up to 100 recycled holders of view type 0 in each list's pool.
        answersRecyclerView.recycledViewPool.setMaxRecycledViews(0, 100)
        optionsRecyclerView.recycledViewPool.setMaxRecycledViews(0, 100)

        // Add drag & drop to the removal of answers
        AnswerDropListener(
            wrapperRelativeLayout, -1,
            object : AnswerConsumer {
                // The wrapper is a drop target with index -1 that always accepts: any answer
                // dropped outside a slot is handed back to the answers adapter and never judged
                // wrong.
                override fun isFree(): Boolean {
                    return true
                }

                override fun consumeAnswer(index: Int) {
                    answersAdapter.answerReturned(index)
                }

                override fun isRightAnswer(answerIndex: Int): Boolean {
                    return true
                }
            }
        )

        // Throws if mStop or mTour is null; previousPosition lets the presenter resume audio where
        // it stopped.
        presenter.loadGame(mStop!!, mTour!!, previousPosition)

        val color =
            ThemeManager
                .getInstance()
                .getColor("theme_quizz_bg_color", Color.WHITE)
        // A theme colour of 0 leaves the layout's own background in place.
        if (color != 0) view.setBackgroundColor(color)

        questionTextView.setTextSize(FontSize.subtitle1)
        questionTextView.setTextColor(
            ThemeManager.getInstance()
                .getColor("theme_quizz_txt_color", Color.BLACK)
        )

        // Both size updates are posted, so they run after the first layout pass when widths and
        // heights are known.
        updateOptionsContainerSize()
        updateAnswersContainerSize()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Save state of the adapters
        outState.putIntegerArrayList(
            RAW_ANSWER,
            GameHelper.getDetachedAnswers(answersAdapter.options)
        )
        // Adapter state is reduced through GameHelper to lists that onViewCreated can feed back to
        // renderGame.
        outState.putParcelableArrayList(
            RAW_OPTION,
            GameHelper.getOptionsState(optionsAdapter.options)
        )

        // Save audio position
        outState.putInt(SAVED_INSTANCE_PREVIOUS_POSITION, presenter.mediaPlayer?.currentPosition ?: -1)
        // With no media player the saved position is -1 and playing is false.
        outState.putBoolean(SAVED_INSTANCE_IS_PLAYING, presenter.mediaPlayer?.isPlaying ?: false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Clearing the listener on detach stops the adapter from calling back into a detached
        // fragment.
        optionsAdapter.listener = this
    }

    override fun onDetach() {
        super.onDetach()
        optionsAdapter.listener = null
    }

    override fun onDestroy() {
        super.onDestroy()

        // redirectToEnd also calls presenter.destroy, so it can run twice for one fragment.
        presenter.destroy()
    }

    override fun context(): Context? {
        return context
    }

    /**
     * The question text is parsed as HTML in compact mode, so tags in it are rendered instead of
     * shown.
     */
    override fun setQuestion(question: String) {
        questionTextView.text = HtmlCompat.fromHtml(
            question,
            HtmlCompat.FROM_HTML_MODE_COMPACT
        )
    }

    /**
     * Both adapters are rebuilt from the raw lists. In horizontal options mode the column count
     * becomes the item count and the cards are resized: five options in an 800 px wide layout give
     * five columns of 160 px each.
     */
    override fun renderGame(gameAsset: GameAsset) {
        optionsAdapter.fill(gameAsset, optionsRaw, answersRaw)
        answersAdapter.fill(gameAsset, answersRaw)

        // Adjust columns size
        when (val lm = optionsRecyclerView.layoutManager) {
            is OptionsLayoutManager -> {
                if (resources.getBoolean(R.bool.optionsRecycleViewHorizontal)) {
                    lm.column = optionsAdapter.itemCount
                    updateOptionsContainerSize()
                }
            }
        }
    }

    override fun processAnswer(
        option: ImageOption,
        imageView: ImageView
    ) {
        // The presenter gets the whole current option list together with the target image view.
        presenter.newAnswer(
            option,
            optionsAdapter.options,
            imageView
        )
    }

    override fun checkAnswer(
        option: ImageOption,
        answer: ImageAnswer
    ): Boolean {
        return presenter.checkAnswer(option, answer)
    }

    /**
     * The result is shown on the option first; a wrong answer then ends the game only when the
     * stop defines a lose text.
     */
    override fun renderResult(isRight: Boolean, optionIndex: Int) {
        optionsAdapter.setAnswerResult(isRight, optionIndex)

        // Redirect to end Activity which handle defeat
        if (!isRight && isDefeatEnabled()) {
            redirectToEnd(false)
        }
    }

    override fun redirectToBravo() {
        redirectToEnd(true)
    }

    override fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    /**
     * The lock is cleared before animateBack because animateBack skips while it is set, for
     * example after freeze.
     */
    override fun revertResult(
        option: ImageOption,
        answer: ImageAnswer,
        imageView: ImageView
    ) {
        // Unlock list
        animationState.isAnimated().set(false)
        animateBack(imageView, answer, option)
    }

    /**
     * Blocks any return animation until revertResult clears the lock.
     */
    override fun freeze() {
        animationState.isAnimated().set(true)
    }

    /**
     * Load custom theme for colors
     */
    protected open fun colorsInit() {
        // Specific quiz theme colors
        colorRightAnswer = ThemeManager.getInstance()
            .getColor("theme_quizz_color_right_answer", Color.GREEN)
        colorWrongAnswer = ThemeManager.getInstance()
            .getColor("theme_quizz_color_wrong_answer", Color.RED)
        optionsAdapter.setColors(colorRightAnswer, colorWrongAnswer)
    }

    /**
     * Uses screen coordinates, so only differences between two such points are meaningful to
     * callers.
     */
    protected open fun View.getPointInWindow(): Point {
        // Get global 2D coordinates in both answersRelativeLayout and wrapperRelativeLayout for the animation
        val location = IntArray(2)
        this.getLocationOnScreen(location)

        return Point(location[0], location[1])
    }

    /**
     * Animate user answer coming back to the proposition list when wrong
     */
    protected open fun animateBack(
        userAnswerImageView: ImageView,
        answer: ImageAnswer,
        option: ImageOption
    ) {
        // Skips while another return is animating or when the fragment has no context.
        if (!animationState.isAnimated().get() && context != null) {
            animationState.isAnimated().set(true)

            val imgView = ImageView(context)
            imgView.setImageBitmap(answer.image)
            val posAnswerRV = userAnswerImageView.getPointInWindow()
            val posWrapperRV = wrapperRelativeLayout.getPointInWindow()

            // The copy is placed over the original: an answer at screen (300, 800) inside a
            // wrapper at (0, 200) gets margins 300 and 600.
            imgView.layoutParams = RelativeLayout.LayoutParams(
                userAnswerImageView.width,
                userAnswerImageView.height
            ).apply {
                leftMargin = posAnswerRV.x - posWrapperRV.x
                topMargin = posAnswerRV.y - posWrapperRV.y
            }
            wrapperRelativeLayout.addView(imgView)
            // The resource picks the axis; the end value is the distance from the answer's screen
            // position to the answers area's origin on that axis, so an answer at y 800 with the
            // area at y 1200 moves 400 px.
            val translate = when (resources.getBoolean(R.bool.animationHorizontal)) {
                true -> ObjectAnimator.ofFloat(
                    imgView,
                    "translationX",
                    imgView.translationY,
                    answersRelativeLayout.getPointInWindow().x - posAnswerRV.x.toFloat()
                )
                false -> ObjectAnimator.ofFloat(
                    imgView,
                    "translationY",
                    imgView.translationX,
                    answersRelativeLayout.getPointInWindow().y - posAnswerRV.y.toFloat()
                )

            }.apply {
                // Waits 500 ms, then moves for 100 ms.
                startDelay = 500
                duration = 100
            }

            translate.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                // Cancel and end run the same cleanup, so the copy is removed, the answer returned
                // and the lock released either way.
                override fun onAnimationCancel(animation: Animator) {
                    wrapperRelativeLayout.removeView(imgView)
                    answersAdapter.returnAnswer(answer)
                    animationState.isAnimated().set(false)
                }

                override fun onAnimationStart(animation: Animator) {
                    // The option slot is freed as the move begins, after the start delay.
                    optionsAdapter.revertAnswer(option)
                }

                override fun onAnimationEnd(animation: Animator) {
                    wrapperRelativeLayout.removeView(imgView)
                    answersAdapter.returnAnswer(answer)
                    animationState.isAnimated().set(false)
                }
            })
            translate.start()
        }
    }

    override fun clear() {
    }

    override fun pause() {
    }

    override fun preferredScreenOrientation(): Int {
        // Lets the user's rotation setting decide the orientation.
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }

    override fun refresh() {
    }

    override fun resume() {
    }

    protected open fun isDefeatEnabled(): Boolean {
        // Defeat handling is on only when the stop has a quizz_lose_text property.
        return TourMLManager.getInstance().getProperty(mStop, "quizz_lose_text") != null
    }

    protected open fun redirectToEnd(victory: Boolean) {

        // Opens the result screen with VICTORY and PREFIX extras, then stops audio and finishes
        // the host; requireActivity throws if the fragment is detached.
        val intent =
            StopFactory.stopActivityIntent(requireActivity(), mStop!!, "StopQuizzAnswerFragment")
        intent.putExtra("VICTORY", victory)
        intent.putExtra("PREFIX", "matching")
        startActivity(intent)

        // Dispose audio
        presenter.destroy()

        // End activity
        finishActivity()
    }

    /**
     * Force answer CardView aspect ratio
     */
    protected open fun updateAnswersContainerSize() {
        // Returns without resizing when the layout has no context.
        val resources = answersRelativeLayout.context?.resources ?: return
        val ratio = TypedValue()
        resources.getValue(
            R.dimen.stop_quizz_matching_answers_container_height,
            ratio,
            true
        )
        // The dimen is read as a float ratio and applied to the shorter side: with ratio 2 and a
        // 800 by 300 layout the height becomes 400, and with a 400 by 600 layout the width becomes
        // 300.
        answersRelativeLayout.post {
            when {
                answersRelativeLayout.width > answersRelativeLayout.height -> {
                    answersRelativeLayout.layoutParams.height =
                        (answersRelativeLayout.width / ratio.float).toInt()
                }
                else -> {
                    answersRelativeLayout.layoutParams.width =
                        (answersRelativeLayout.height / ratio.float).toInt()
                }
            }
        }
    }

    /**
     * Force option CardView aspect ratio
     */
    protected open fun updateOptionsContainerSize() {
        // Square cards: the layout width is split evenly by the column count, so 800 px over 4
        // columns gives 200 px, assigned as width in horizontal mode and as height otherwise.
        optionsLayout.post {
            val col = when (val lm = optionsRecyclerView.layoutManager) {
                is OptionsLayoutManager -> lm.column
                else -> 2
            }

            val cardViewSize = optionsLayout.width / col

            if (isHorizontalOptionsEnabled) optionsAdapter.itemWidth = cardViewSize
            else optionsAdapter.itemHeight = cardViewSize
        }
    }
}
