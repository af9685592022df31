package com.aldenor.orpheodroidui.stop.draganddrop.view.game

import android.content.Context
import android.widget.ImageView
import com.aldenor.orpheodroidui.stop.draganddrop.model.GameAsset
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption

/**
 * Screen of the matching game, driven by [GamePresenter].
 */
interface GameView {
    /**
     * May return null, so a caller checks the result before loading resources or assets with it.
     */
    fun context(): Context?

    fun showProgress()

    /**
     * Pairs with showProgress, one call after each wait.
     */
    fun hideProgress()

    fun setQuestion(question: String)

    /**
     * Draws the targets and answers held by the given asset.
     */
    fun renderGame(gameAsset: GameAsset)

    /**
     * Shows whether the answer dropped on the option of this index is right.
     */
    fun renderResult(isRight: Boolean, optionIndex: Int)

    /**
     * Locks the game while a wrong answer is shown.
     */
    fun freeze()

    /**
     * Sends a wrong answer back from its option to the answers list.
     */
    fun revertResult(option: ImageOption, answer: ImageAnswer, imageView: ImageView)

    /**
     * Every option holds its right answer.
     */
    fun redirectToBravo()
}
