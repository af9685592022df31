/*
 * Base of the quizz question screens: reads the question text and the list of right answer indexes
 * from stop properties, tracks which right answers were picked, and opens the answer screen on a
 * win or, when a defeat is set up, on a loss. A tap goes through onAnswerViewClicked, which blocks
 * further taps with checkingAnswer, broadcasts the choice locally and starts a green or red
 * overlay animation. That animation's delayed task checks whether the quizz is over and allows
 * taps again. An audio component created in onViewCreated follows the lifecycle callbacks, and its
 * position and play state are saved and restored across recreation together with the found
 * answers.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.AnalyticsManager;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.StopFragment;

import java.util.HashMap;

/**
 * PoiQuizz UI
 */
public abstract class StopQuizzFragment extends StopFragment {

    /**
     * BROADCAST
     * */
    public static final String BROADCAST_ON_QUIZZ_ANSWER = "BROADCAST_ON_QUIZZ_ANSWER";

    /**
     * BROADCAST EXTRAS
     */
    public static final String EXTRA_ANSWER_INDEX = "EXTRA_ANSWER_INDEX";
    /**
     * The broadcast extras carry the tapped view's tag as a string and whether that index is among
     * the right answers.
     */
    public static final String EXTRA_ANSWER_IS_VICTORY = "EXTRA_ANSWER_IS_VICTORY";
    //-----------------------------------------------------

    /**
     * VUES
     */
    protected BrateriaTextView questionTextView;


    /**
     * VARIABLES MEMBRES
     */
    protected int previousPosition = -1;
    /**
     * With previousPosition, handed to the audio component in onResume; true by default and
     * restored from saved state.
     */
    protected boolean isPlaying = true;

    /**
     * ANIMATION
     */
    protected Animation badAnswerAnimation;
    protected Animation goodAnswerAnimation;

    /**
     * OBJETS
     */
    protected StopQuizzAudioComponent stopAudioComponent = null;
    /**
     * Maps an answer index (view tag as text) to true once that right answer was tapped; only
     * right answers are ever put in.
     */
    protected HashMap<String, Boolean> answers = new HashMap<>();
    protected String question;
    /**
     * Right answer indexes from "quizz_answers_index", for example " 1  3 " gives {"1","3"}; a
     * missing list gives {""}, which only an empty tag text would match.
     */
    protected String[] answersIndex;

    /**
     * INTEGERS
     */
    protected int colorRightAnswer;
    protected int colorWrongAnswer;

    /**
     * CONSTANTES SAVE INTENT
     */
    private static final String SAVED_INSTANCE_PREVIOUS_POSITION = "PreviousPosition";
    private static final String SAVED_INSTANCE_IS_PLAYING = "IsPlaying";
    private static final String SAVED_INSTANCE_ANSWERS = "SAVED_INSTANCE_ANSWERS";

    /**
     * BOOLEAN
     */
    protected boolean checkingAnswer = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded once and reused on every tap.
        badAnswerAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        goodAnswerAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.quizz_good_answer);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SAVED_INSTANCE_PREVIOUS_POSITION)) {
                previousPosition = savedInstanceState.getInt(SAVED_INSTANCE_PREVIOUS_POSITION);
            }
            if (savedInstanceState.containsKey(SAVED_INSTANCE_IS_PLAYING)) {
                isPlaying = savedInstanceState.getBoolean(SAVED_INSTANCE_IS_PLAYING);
            }
            if (savedInstanceState.containsKey(SAVED_INSTANCE_ANSWERS)) {
                // Replaces the empty map with the answers found before recreation, so earlier
                // right picks still count.
                answers = (HashMap<String, Boolean>) savedInstanceState.getSerializable(SAVED_INSTANCE_ANSWERS);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new audio component for each view, bound to this fragment and the root view; the
        // lifecycle methods below forward to it only once it exists.
        this.stopAudioComponent = new StopQuizzAudioComponent(dataPersistence);
        this.stopAudioComponent.init(this, (ViewGroup) view);

        int color = ThemeManager.getInstance().getColor("theme_quizz_bg_color", Color.TRANSPARENT);
        if (color != Color.TRANSPARENT) {
            view.setBackgroundColor(color);
        }

        // Colors of the full-screen overlays added on a right or a wrong tap; green and red when
        // the theme sets none.
        colorRightAnswer = ThemeManager.getInstance().getColor(
                "theme_quizz_color_right_answer", Color.GREEN);

        colorWrongAnswer = ThemeManager.getInstance().getColor(
                "theme_quizz_color_wrong_answer", Color.RED);

        question = TourMLManager.getInstance().getProperty(mStop, "quizz_question_text");

        String answerIndexList = TourMLManager.getInstance().getProperty(mStop, "quizz_answers_index");

        if (answerIndexList == null) {
            answerIndexList = "";
        }
        // A split on runs of whitespace after trimming, so extra spaces produce no empty entries.
        answersIndex = answerIndexList.trim().split("\\s+");
    }

    @Override
    public void pause() {
        if (stopAudioComponent != null) {
            stopAudioComponent.pause();
        }
    }

    @Override
    public void resume() {
        if (stopAudioComponent != null) {
            stopAudioComponent.resume();
        }
    }

    @Override
    public void onPauseStop() {
        super.onPauseStop();

        if (stopAudioComponent != null) {
            // The position is kept so onResume can hand it back to the component after it was
            // stopped.
            previousPosition = stopAudioComponent.getCurrentPosition();
            stopAudioComponent.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (stopAudioComponent != null) {
            stopAudioComponent.stop();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (stopAudioComponent != null) {
            stopAudioComponent.attach();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (stopAudioComponent != null) {
            stopAudioComponent.detach();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (stopAudioComponent != null) {
            // Restores play state and position on each resume, from the saved state or from
            // onPauseStop.
            stopAudioComponent.resumeState(isPlaying, previousPosition);
        }

        String screenName = getResources().getString(R.string.analytics_screen_poi_quizz);
        AnalyticsManager.sendScreenView(getContext(), screenName, getClass().getSimpleName());
    }

    @Override
    public void clear(){
        if (stopAudioComponent != null){
            stopAudioComponent.stop();
        }
    }

    @Override
    public void refresh() {

    }

    /**
     * On sauvegarde la position du lecteur MP3
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            if (stopAudioComponent != null && stopAudioComponent.getMediaPlayerController() != null) {
                // Also stored in previousPosition, narrowed to int from the controller's position.
                previousPosition = (int) stopAudioComponent.getMediaPlayerController().getCurrentPosition();
                outState.putInt(SAVED_INSTANCE_PREVIOUS_POSITION, previousPosition);
                outState.putBoolean(SAVED_INSTANCE_IS_PLAYING, stopAudioComponent.isPlaying());
            }
            if (answers != null) {
                // The map of found answers is written as a Serializable and read back in onCreate.
                outState.putSerializable(SAVED_INSTANCE_ANSWERS, answers);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int preferredScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    /**
     * Adds a right-answer colored layer to the tapped view's parent and plays the good-answer
     * animation on it; the layer stays, so each right tap adds another.
     */
    protected void animateGreen(final View view) {
        //Layout vert
        RelativeLayout rl = new RelativeLayout(view.getContext());
        rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rl.setBackgroundColor(colorRightAnswer);
        ((ViewGroup) view.getParent()).addView(rl);
        ((ViewGroup) view.getParent()).startAnimation(goodAnswerAnimation);

        // The no-argument Handler posts to the calling thread's looper, here the UI thread where
        // taps arrive; after 1300 ms a finished quizz opens the answer screen as a win.
        new Handler().postDelayed(() -> {
            //reprise de l'autorisation du clic
            if (allAnswersFound()) {
                // quizz terminé
                startAnswerActivity(true);
            }
            checkingAnswer = false;
        }, 1300);
    }

    /**
     * Same overlay with the wrong-answer color and the shake animation, but this layer is removed
     * when the delay ends.
     */
    protected void animateRed(final View view) {

        //Layout rouge
        RelativeLayout rlRed = new RelativeLayout(view.getContext());
        rlRed.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rlRed.setBackgroundColor(colorWrongAnswer);
        ((ViewGroup) view.getParent()).addView(rlRed);
        ((ViewGroup) view.getParent()).startAnimation(badAnswerAnimation);

        new Handler().postDelayed(() -> {
            //supression du fond et reprise de l'autorisation du clic
            ((ViewGroup) view.getParent()).removeView(rlRed);
            // A wrong tap ends the quizz as a loss only when isDefeatEnabled; otherwise the player
            // may keep trying.
            checkAllAnswers();
            checkingAnswer = false;
        }, 1300);
    }

    /**
     * Vérification des réponses
     */
    protected void checkAllAnswers() {
        // answersIndex is null only before onViewCreated; the win check runs first, so a completed
        // quizz never counts as lost.
        if (answersIndex != null) {
            //On test si il a trouvé toutes les réponses
            if (allAnswersFound()) {
                // quizz terminé
                startAnswerActivity(true);
            } else if (isDefeatEnabled()) {
                // perdu
                startAnswerActivity(false);
            }
        }
    }

    /**
     * Démarre l'écran de fin de quizz
     * @param isVictory
     */
    protected void startAnswerActivity(boolean isVictory) {
        // Needs an attached activity and a stop, or nothing happens; the current activity is
        // finished before the answer screen starts.
        FragmentActivity activity = getActivity();
        if (activity != null && mStop != null) {
            Intent intent = StopFactory.stopActivityIntent(
                    activity, mStop, "StopQuizzAnswerFragment");
            intent.putExtra(StopQuizzAnswerFragment.EXTRA_VICTORY, isVictory);
            finishActivity();
            startActivity(intent);
        }
    }

    /**
     * A defeat counts as set up when the stop has a non-empty "quizz_lose_text" or
     * "quizz_lose_next", the keys the answer screen reads on a loss with the "quizz" prefix.
     */
    protected boolean isDefeatEnabled() {
        //détermine si la défaite est définie ou pas.
        String nextId = TourMLManager.getInstance().getProperty(mStop, "quizz_lose_next");
        String loseText = TourMLManager.getInstance().getProperty(mStop, "quizz_lose_text");
        return !TextUtils.isEmpty(loseText) || !TextUtils.isEmpty(nextId);
    }

    protected void onAnswerViewClicked(View view) {
        if (checkingAnswer) {
            // answer animation already running
            return;
        }

        checkingAnswer = true;
        // The tag is turned into text, so an Integer tag 2 compares as "2" and a view with no tag
        // gives "null".
        String answerIndex = ""+view.getTag();
        boolean isGoodAnswer = isGoodAnswerIndex(answerIndex);

        // Broadcast before the animation starts, for right and wrong taps alike.
        sendAnswerNotification(answerIndex, isGoodAnswer);

        if (isGoodAnswer) {
            // Only right answers are recorded; tapping the same right answer again just sets true
            // again.
            answers.put(answerIndex, true);
            animateGreen(view);
        } else {
            animateRed(view);
        }
    }

    protected void sendAnswerNotification(String answerIndex, boolean victory) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Intent intent = new Intent(BROADCAST_ON_QUIZZ_ANSWER);
        intent.putExtra(EXTRA_ANSWER_INDEX, answerIndex);
        intent.putExtra(EXTRA_ANSWER_IS_VICTORY, victory);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private boolean allAnswersFound() {
        if (answersIndex == null) {
            return false;
        }
        for (String answerIndex : answersIndex) {
            // Each listed index must map to true: for the list {"1","3"} with only "1" found, "3"
            // gives null and the result is false.
            if (answers.get(answerIndex) == null || !answers.get(answerIndex)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Linear search over the listed indexes, comparing strings for equality.
     */
    private boolean isGoodAnswerIndex(String index) {
        if (answersIndex == null) {
            return false;
        }

        for (String potentialAnswerIndex : answersIndex) {
            if (potentialAnswerIndex.equals(index)) {
                return true;
            }
        }
        return false;
    }

}
