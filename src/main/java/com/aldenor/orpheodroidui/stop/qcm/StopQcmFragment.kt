/*
 * Runs a multiple-choice sequence: the stops linked to this stop under "qcm_questions" are shown
 * one at a time in a child container, and each answer broadcast moves on to the next one. Answers
 * arrive through a local broadcast receiver that is registered in onAttach and removed in
 * onDetach, and non-blank answer keys are tallied in answerCounts. After the last question, the
 * most frequent key selects a stop from the "qcm_results" list, which is opened through
 * StopLauncher.
 */
package com.aldenor.orpheodroidui.stop.qcm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.StopFactory
import com.aldenor.orpheodroidui.stop.StopFragment
import com.aldenor.orpheodroidui.stop.StopLauncher

class StopQcmFragment: StopFragment() {
    private lateinit var childStops: List<Stop>
    private var currentStopIndex = 0
    /**
     * Answer tally keyed by the broadcast's answer key string, e.g. {"2"=3, "1"=1}.
     */
    private val answerCounts = HashMap<String, Int>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.stop_qcm, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        childStops = TourMLManager.getInstance().getNextStopsByUsage(mTour, mStop, "qcm_questions")
        transitionToChildAt(0)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val intentFilter = IntentFilter("BROADCAST_ON_QUIZZ_ANSWER")
        LocalBroadcastManager.getInstance(context).registerReceiver(
            quizzAnswerReceiver,
            intentFilter
        )
    }

    override fun onDetach() {

        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(quizzAnswerReceiver)

        super.onDetach()
    }

    override fun preferredScreenOrientation(): Int {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }

    override fun refresh() {}
    override fun pause() {}
    override fun resume() {}
    override fun clear() {}

    private fun transitionToChildAt(index: Int) {

        // An index past the end, or an empty question list, leaves the current child in place.
        val nextStop = childStops.getOrNull(index) ?: return

        val stopFragment = StopFactory.stopFragment(requireActivity(), nextStop)!!

        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.stop_qcm_fragment_container, stopFragment)

        transaction.setReorderingAllowed(true)
        // The action bar is updated only once the replacement has been committed.
        transaction.runOnCommit(::updateActionBar)

        transaction.commit()
    }

    //region Receivers
    private val quizzAnswerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra becomes an empty string, which is not counted but still advances the
            // sequence.
            val index = intent.getStringExtra(
                "EXTRA_ANSWER_INDEX"
            ) ?: ""
            onQuizzAnswerNotification(index)
        }
    }
    //endregion

    private fun onQuizzAnswerNotification(answerIndex: String) {
        increaseAnswerCountForIndex(answerIndex)
        goToNextQuizz()
    }

    private fun increaseAnswerCountForIndex(answerIndex: String) {
        if (answerIndex.isBlank()) return
        val count = answerCounts[answerIndex] ?: 0
        answerCounts[answerIndex] = count + 1
    }

    private fun goToNextQuizz() {
        // With three questions, answers move the index through 0, 1 and 2; the third answer gives
        // 3, which equals the size, so the result branch runs and the index stays at 2.
        val nextStopIndex = currentStopIndex + 1
        if (nextStopIndex < childStops.size) {
            currentStopIndex = nextStopIndex
            transitionToChildAt(nextStopIndex)
        }
        else {
            val activity = activity ?: return
            findResultStop()?.let { stop ->
                StopLauncher.openStop(activity, stop)
            }
        }
    }

    // Result stops are ordered by answer index, starting at 1
    private fun findResultStop(): Stop? {
        val answerIndex = getAnswerIndexWithMaxCount()
        val resultStops = TourMLManager.getInstance()
            .getNextStopsByUsage(mTour, mStop, "qcm_results")

        // Example: a top key of "2" with three result stops returns resultStops[1]; a -1 from an
        // empty tally, or a key above the list size, gives null and nothing opens.
        return if (answerIndex > 0 && answerIndex <= resultStops.size) {
            resultStops[answerIndex - 1]
        }
        else null
    }

    /**
     * Returns -1 when there are no answers; on a tie, the tied entry met first in the HashMap's
     * iteration order wins.
     */
    private fun getAnswerIndexWithMaxCount() = answerCounts.entries.maxWithOrNull { entry1, entry2 ->
        entry1.value.compareTo(entry2.value)
    }?.key ?.toInt() ?: -1
}
