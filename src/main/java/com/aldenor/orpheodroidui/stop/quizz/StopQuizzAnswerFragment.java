/*
 * Shows the end screen of a quizz stop: a banner message, an HTML answer text with clickable
 * links, an optional image and an optional audio clip, all read from stop properties whose keys
 * depend on whether the quizz was won or lost. onViewCreated drives the work. It may hand over at
 * once to the chaining stop when there is no answer text, then themes and fills the views, starts
 * the image load and the audio download, records a visit to the chaining stop and adds points on
 * first creation. After the download a persistence callback sets the audio path, and playback is
 * posted to the UI thread and starts only while isActivityActive is true, resuming from the saved
 * position and play state.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidui.stop.StopLauncher;
import me.saket.bettermovementmethod.BetterLinkMovementMethod;

/**
 * Its arguments carry EXTRA_VICTORY (default true) and optionally EXTRA_PREFIX (default "quizz"),
 * which together pick the property keys for every text, image and audio shown.
 */
public class StopQuizzAnswerFragment extends StopFragment {

    /**
     * PARAMETRES
     */
    public static final String EXTRA_VICTORY = "VICTORY";
    /**
     * Prefix of the property keys: with "quizz", a win reads keys like "quizz_answer_text" and a
     * loss reads "quizz_lose_text".
     */
    public static final String EXTRA_PREFIX = "PREFIX";

    /**
     * CONSTANTES
     */
    private static final String LOG_TAG = "StopQuizzAnswerFragment";

    /**
     * VUES
     */
    protected BrateriaTextView txtMessage;
    protected BrateriaTextView txtAnswer;
    protected ImageView image;


    /**
     * VARIABLES MEMBRES
     */
    protected int previousPosition = -1;
    /**
     * Whether playback starts after preparing; true by default so a first display plays the clip,
     * and restored from saved state after recreation.
     */
    protected boolean isPlaying = true;

    /**
     * OBJETS
     */
    protected MediaPlayer mediaPlayer;
    protected Asset audio = null;

    /**
     * VARIABLES
     */
    protected boolean isActivityActive = true;

    /**
     * Local file of the downloaded audio, filled by the persistence callback; playAudio does
     * nothing while it is null.
     */
    protected String audioFilePath;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the player position and play state written by onSaveInstanceState, so playAudio
        // can resume where playback was.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("PreviousPosition")) {
                this.previousPosition = savedInstanceState.getInt("PreviousPosition");
            }
            if (savedInstanceState.containsKey("PreviousPosition")) {
                this.isPlaying = savedInstanceState.getBoolean("IsPlaying");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stop_quizz_answer, container, false);

        txtMessage = view.findViewById(R.id.stop_quizz_answer_message);
        txtAnswer = view.findViewById(R.id.stop_quizz_answer_text);
        image = view.findViewById(R.id.stop_quizz_answer_image);

        return view;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        isActivityActive = true;

        // Runs before theming: with no answer text and a chaining stop, the activity is finished
        // and the chaining stop opened, while the rest of this setup still runs.
        startNextActivityIfNeeded(); // cas d'une certaine façon de construire l'écran de réponse

        int bgColor = ThemeManager.getInstance().getColor("theme_quizz_bg_color", Color.TRANSPARENT);
        // Transparent is the default, so only a themed color overrides the layout background.
        if (bgColor != Color.TRANSPARENT) {
            view.setBackgroundColor(bgColor);
        }

        int txtColor = ThemeManager.getInstance().getColor("theme_quizz_txt_color", Color.BLACK);
        txtAnswer.setTextColor(txtColor);
        txtAnswer.setTextSize(FontSize.body1);

        // -1 is opaque white as an int color (0xFFFFFFFF), used when the theme gives no banner
        // text color.
        int bannerColor = ThemeManager.getInstance().getColor("theme_quizz_color_banner_txt", -1);
        txtMessage.setTextColor(bannerColor);
        txtMessage.setTextSize(FontSize.H5);
        // The banner background comes from the right-answer or the wrong-answer theme property,
        // depending on isVictory; with neither set, the layout's own background stays.
        if (isVictory() && ThemeManager.getInstance().getProperty("theme_quizz_color_banner_right_answer") != null) {
            txtMessage.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_quizz_color_banner_right_answer"));
        }

        else if (!isVictory() && ThemeManager.getInstance().getProperty("theme_quizz_color_banner_wrong_answer") != null) {
            txtMessage.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_quizz_color_banner_wrong_answer"));
        }

        // A missing text becomes empty, so fromHtml never gets null and the image later takes the
        // full width.
        String text = TourMLManager.getInstance().getProperty(mStop, getPropKey("text"));
        if (text == null) {
            text = "";
        }

        txtAnswer.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
        // The listener sends each tapped URL to onLinkClicked and returns true, telling the
        // movement method the click was handled so the default URL opening is not run.
        BetterLinkMovementMethod newMovementMethod = BetterLinkMovementMethod.newInstance();
        newMovementMethod.setOnLinkClickListener((textView, url)  -> { onLinkClicked(url); return true; });
        addLinksKeepingSpans(txtAnswer);
        txtAnswer.setMovementMethod(newMovementMethod);

        String message = TourMLManager.getInstance().getProperty(mStop, getPropKey("message"));
        txtMessage.setText(message);

        // The audio asset may be null; downloadAssetAudio then just logs and returns.
        audio = TourMLManager.getInstance().getAsset(mTour, mStop, getPropKey("audio"));

        loadImage();

        downloadAssetAudio();

        // Marks the next stop as visited in the scenario as soon as the answer is shown.
        Stop chainingStop = getChainingStop();
        if (chainingStop != null && mTour != null) {
            ScenarioManager.visitStop(view.getContext(), mTour, chainingStop);
        }

        // Points are added only on the first creation, not when the view is recreated from a
        // saved state.
        if (savedInstanceState == null) {
            updateScore();
        }

        // Posted so sizes are read after layout. When wider than tall, the image is capped at half
        // the width (540 px on a 1080 px wide view); otherwise at half the height. Without answer
        // text the image spans the full width instead.
        if (getView() != null && !TextUtils.isEmpty(txtAnswer.getText())) {
            getView().post(() -> {
                if (getView().getWidth() > getView().getHeight()) {
                    //on passe en largeur
                    int newSizeWidth = (int) (getView().getWidth() / (float) 2);
                    image.setMaxWidth(newSizeWidth);
                } else {
                    //on passe en hauteur
                    int newSizeHeight = (int) (getView().getHeight() / (float) 2);
                    image.setMaxHeight(newSizeHeight);
                }
            });
        } else {
            image.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * Detects links in the text while keeping the spans already present in it.
     */
    private static void addLinksKeepingSpans(TextView textView) {
        // Linkify.addLinks drops URLSpans already in the text, so the spans from the HTML are
        // recorded with their ranges first and set back afterwards, keeping HTML links and
        // detected links together.
        SpannableString text = new SpannableString(textView.getText());
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        int[] starts = new int[spans.length];
        int[] ends = new int[spans.length];
        for (int i = 0; i < spans.length; i++) {
            starts[i] = text.getSpanStart(spans[i]);
            ends[i] = text.getSpanEnd(spans[i]);
        }
        Linkify.addLinks(text, Linkify.ALL);
        for (int i = 0; i < spans.length; i++) {
            text.setSpan(spans[i], starts[i], ends[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);
    }

    private void startNextActivityIfNeeded() {
        String text = TourMLManager.getInstance().getProperty(mStop, getPropKey("text"));
        Stop chainingStop = getChainingStop();

        // Needs an attached activity; a missing or empty text means there is nothing to show here,
        // so the chaining stop replaces this screen.
        if (TextUtils.isEmpty(text) && chainingStop != null && getActivity() != null) {
            finishActivity();
            StopLauncher.openStop(getActivity(), chainingStop);
        }
    }

    @Override
    public void clear(){
        // Releases the player so no clip keeps sounding once the stop is cleared.
        stopAudio();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared before stopping, so a download that finishes later does not start playback.
        isActivityActive = false;
        stopAudio();
    }

    @Override
    public void onResume() {
        super.onResume();
        isActivityActive = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        isActivityActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isActivityActive = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        isActivityActive = false;
    }

    /**
     * On sauvegarde la position du lecteur MP3
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            if (mediaPlayer != null) {
                // The position is also kept in previousPosition, so a later playAudio in this
                // instance resumes from it.
                outState.putInt("PreviousPosition", previousPosition = mediaPlayer.getCurrentPosition());
                outState.putBoolean("IsPlaying", mediaPlayer.isPlaying());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPauseStop() {
        super.onPauseStop();
        stopAudio();
    }

    @Override
    public Stop getChainingStop() {
        // The next stop id always uses the "quizz" prefix, not EXTRA_PREFIX: "quizz_answer_next"
        // on a win, "quizz_lose_next" on a loss. Without it the parent's chaining stop is used.
        String nextId = TourMLManager.getInstance().getProperty(mStop, getPropKey("quizz", "next"));
        return (nextId != null) ? TourMLManager.getInstance().getStopById(mTour, nextId) : super.getChainingStop();
    }

    @Override
    public String getNextStopLabel() {
        // For example "quizz_lose_next_label" on a loss; null when the stop does not set it.
        return TourMLManager.getInstance().getProperty(mStop, getPropKey("quizz", "next_label"));
    }

    private void onLinkClicked(String url) {
        // Opens the tapped URL in an HTML stop screen for the same stop, titled with the stop
        // title and with internal navigation enabled.
        Intent intent = StopFactory.stopActivityIntent(getActivity(), mStop, "Poi HTML");
        intent.putExtra("ARG_ENABLE_ACCESSIBILITY", false);
        intent.putExtra("ARG_URL", url);
        intent.putExtra("ARG_TITLE", mStop.getTitle());
        intent.putExtra("ARG_ENABLE_INTERNAL_NAVIGATION", true);
        startActivity(intent);
    }

    /**
     * SETTINGS
     */

    protected boolean isVictory() {
        // Without arguments the screen counts as a win, and a missing extra also defaults to true.
        if (getArguments() == null)
            return true;
        else
            return getArguments().getBoolean(EXTRA_VICTORY, true);
    }

    /**
     * @return property key depending on the victory arg and given property value
     */
    private String getPropKey(String prefix, String value) {
        // For example prefix "quizz" and value "points" on a loss give "quizz_lose_points".
        return prefix + (isVictory() ? "_answer_" : "_lose_") + value;
    }

    protected String getPropKey(String value) {
        // Takes the prefix from EXTRA_PREFIX, falling back to "quizz"; the fragment must have
        // arguments.
        return getPropKey(getArguments().getString(EXTRA_PREFIX, "quizz"), value);
    }

    @Override
    public int preferredScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }


    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void refresh() {

    }

    /**
     * Points come from "quizz_answer_points" or "quizz_lose_points": a value "10" passes 10 to the
     * scenario score, "-5" passes -5, and a non-number is logged and ignored.
     */
    private void updateScore() {
        Log.d(LOG_TAG, "updateScore()");

        String propKey = getPropKey("quizz", "points");
        String val = TourMLManager.getInstance().getProperty(mStop, propKey);
        if (val == null || mTour == null) {
            Log.d(LOG_TAG, "updateScore: no score defined in " + propKey);
            return;
        }

        try {
            int score = Integer.parseInt(val);
            ScenarioManager.addToScore(getContext(), mTour, score);
        } catch (NumberFormatException e) {
            Log.w(LOG_TAG, "updateScore: failed to parse points '" + val +"'", e);
        }
    }


    //============================================================
    //  MP3
    //============================================================
    /**
     * Téléchargement de l'audio
     */
    private void downloadAssetAudio() {
        if (audio == null) {
            Log.d(getClass().getSimpleName(), "Audio is null");
            return;
        }

        // When the download ends, the local file is looked up from the asset's first source URI;
        // playback is then posted to the UI thread.
        DownloadManager.getInstance().downloadAsset(getContext(), audio, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onDownloadedAsset(DownloadAsset assetDownload) {
                dataPersistence.getSourceByUri(audio.getSourceList().get(0).getUri(), new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadSource(SourceDB source) {
                        if (source == null) {
                            return;
                        }
                        // Read by playAudio on the UI thread; while it is null, playAudio returns
                        // without playing.
                        audioFilePath = source.getFilePath();
                    }
                });

                // Nothing is played if the fragment is detached when the download ends.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    if (isActivityActive) {
                        playAudio();
                    }
                });
            }
        });
    }

    private void playAudio() {

        if (audioFilePath == null) {
            return;
        }

        try {
            // A new player on each call; prepare() is synchronous, so seek and start act on a
            // ready player. Any failure releases the half-built player and leaves the field null,
            // so stopAudio skips it.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(audioFilePath);
            mediaPlayer.prepare();
            // -1 means no saved position, so playback starts at zero.
            if (previousPosition != -1) {
                mediaPlayer.seekTo(previousPosition);
            }
            if (isPlaying) {
                mediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    private void stopAudio() {
        if (mediaPlayer == null) {
            return;
        }

        // Stop, reset and release free the player in turn; clearing the field makes later calls
        // return early.
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    protected void loadImage() {
        // A missing image asset hides the view, so the answer text takes the room.
        Asset assetImg = TourMLManager.getInstance().getAsset(mTour, mStop, getPropKey("image"));
        if (assetImg != null) {
            AssetPresenter.INSTANCE.loadBitmapInto(image.getContext(), dataPersistence, assetImg, image);
        } else {
            image.setVisibility(View.GONE);
        }
    }

}
