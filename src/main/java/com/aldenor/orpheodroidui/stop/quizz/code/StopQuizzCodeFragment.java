/*
 * Runs a code quiz stop: it reads the expected answer from the stop, builds a CodeField patterned
 * on it, and builds a CodeKeyboard whose keys are the answer's characters plus optional extras.
 * Each key press and erase refreshes the validate button, which is enabled only when the field's
 * text is as long as the answer. Pressing it compares the text case-insensitively: a match starts
 * the answer activity with true. A mismatch either starts it with false when defeat is enabled or
 * shakes and clears the field for another try. Colors and the button label come from optional stop
 * properties, and where one is absent the view keeps its layout value.
 */
package com.aldenor.orpheodroidui.stop.quizz.code;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Fragment displayed for the quizz with the code stop
 */
public class StopQuizzCodeFragment extends StopQuizzFragment {
    private static final String LOG_TAG = "StopQuizzCodeFragment";
    // stop properties
    private static final String PROP_IMAGE = "quizz_question_image";
    /**
     * Unlike the other keys, this one is read from ThemeManager, not from the stop.
     */
    private static final String PROP_TEXT_COLOR = "theme_quizz_txt_color";
    private static final String PROP_IMAGE_SCALING = "quizz_question_image_scaling";
    private static final String PROP_ANSWER = "quizz_code_answer";
    private static final String PROP_KEY_TEXT_COLOR = "quizz_code_text_color";
    private static final String PROP_KEY_BG_COLOR = "quizz_code_key_bg_color";
    private static final String PROP_EXTRA_KEYS = "quizz_code_extra_keys";
    private static final String PROP_VALIDATE_BG_COLOR = "quizz_code_validate_bg_color";
    private static final String PROP_FIELD_BG_COLOR = "quizz_code_field_bg_color";
    private static final String PROP_FIELD_TEXT_COLOR = "quizz_code_field_text_color";
    private static final String PROP_VALIDATE_TEXT = "quizz_code_validate_text";
    private static final String PROP_VALIDATE_TEXT_COLOR = "quizz_code_validate_text_color";

    /**
     * Expected code; it also serves as the field's pattern and the source of the keyboard keys.
     */
    private String answerText;
    private CodeField inputField;
    private TextView validateButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stop_quizz_code, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without an answer there is nothing to build, so the activity is closed and no view setup
        // runs.
        answerText = TourMLManager.getInstance().getProperty(mStop, PROP_ANSWER);

        if (answerText == null) {
            Log.w(LOG_TAG, "No answer text defined in field '" + PROP_ANSWER + "'");
            finishActivity();
            return;
        }

        // Adds question and image
        setupQuestion(view);

        // Adds the input field
        setupInputField(view);

        // Texts on the keyboard
        setupKeyboard(view);

        // Adds the button in the end
        setupValidateButton(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks the button after restored field text, which arrives after onViewCreated, so a
        // field that was filled before comes back enabled.
        updateValidateButton();
    }

    private void setupQuestion(View view) {
        BrateriaTextView questionTextView = view.findViewById(R.id.stop_quizz_code_question);
        questionTextView.setTextSize(FontSize.subtitle1);
        // A missing question shows as empty text.
        String text = TextUtils.isEmpty(question) ? "" : question;
        questionTextView.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT));
        ColorUtils.setTextColor(questionTextView, ThemeManager.getInstance().getColor(PROP_TEXT_COLOR, Color.BLACK));

        ImageView imageView = view.findViewById(R.id.stop_quizz_code_image);

        // Only the exact value "CROP" crops; any other or missing value fits the whole image.
        if ("CROP".equals(TourMLManager.getInstance().getProperty(mStop, PROP_IMAGE_SCALING))) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        Asset asset = TourMLManager.getInstance().getAsset(mTour, mStop, PROP_IMAGE);

        if (asset != null) {
            AssetPresenter.INSTANCE.loadBitmapInto(view.getContext(),
                    dataPersistence, asset, imageView);
        } else {
            // Without an image asset, the image view is removed from the layout.
            imageView.setVisibility(View.GONE);
        }
    }

    private void setupInputField(@NonNull View view) {
        inputField = view.findViewById(R.id.stop_quizz_code_field);
        // The pattern is set before the colors so that setTextColor reaches the newly built cells.
        inputField.setPattern(answerText);

        inputField.setAreaBackgroundColor(TourMLManager.getInstance().getColorProperty(mStop, PROP_FIELD_BG_COLOR));
        inputField.setTextColor(TourMLManager.getInstance().getColorProperty(mStop, PROP_FIELD_TEXT_COLOR));
        inputField.setOnEraseClickListener(this::onEraseButtonClick);
    }

    private void setupKeyboard(@NonNull View view) {
        CodeKeyboard codeKeyboard = view.findViewById(R.id.stop_quizz_code_keyboard);

        String allKeys = TourMLManager.getInstance().getProperty(mStop, PROP_EXTRA_KEYS);
        // Answer characters are always included so every needed key exists; extras only add
        // further keys.
        allKeys = answerText + (allKeys == null ? "" : allKeys);

        char[] chars = sortAndCleanKeys(allKeys);

        codeKeyboard.setKeys(chars, TourMLManager.getInstance().getColorProperty(mStop, PROP_KEY_BG_COLOR),
                TourMLManager.getInstance().getColorProperty(mStop, PROP_KEY_TEXT_COLOR));

        // Each press appends to the field and then rechecks whether the button should be enabled.
        codeKeyboard.setKeyListener(pressedCharacter -> {
            inputField.appendCharacter(pressedCharacter);
            updateValidateButton();
        });
    }

    private void setupValidateButton(@NonNull View view) {
        validateButton = view.findViewById(R.id.stop_quizz_code_validate);
        validateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize.button.getSize());

        String validateText = TourMLManager.getInstance().getProperty(mStop, PROP_VALIDATE_TEXT);
        if (validateText != null) {
            validateButton.setText(validateText);
        }

        ColorUtils.setBackgroundColor(validateButton, TourMLManager.getInstance()
                .getColorProperty(mStop, PROP_VALIDATE_BG_COLOR));
        ColorUtils.setTextColor(validateButton, TourMLManager.getInstance()
                .getColorProperty(mStop, PROP_VALIDATE_TEXT_COLOR));

        ColorUtils.setTextColor(validateButton, TourMLManager.getInstance()
                .getColorProperty(mStop, PROP_VALIDATE_TEXT_COLOR));

        validateButton.setOnClickListener(v -> {
            // The field uppercases typed letters, so comparing without case lets a lowercase
            // answer still match; getText includes the fixed cells, so the whole pattern is
            // compared.
            if (answerText.equalsIgnoreCase(inputField.getText())) {
                startAnswerActivity(true);
            } else {
                if (isDefeatEnabled()) {
                    startAnswerActivity(false);
                } else {
                    // Shakes and empties the slots; the refresh then disables the button again.
                    inputField.clear();
                    updateValidateButton();
                }
            }
        });

        updateValidateButton();
    }

    private void updateValidateButton() {
        // Example: answer "AB-C" (length 4) stays disabled at "AB-" and is enabled at "AB-C"; a
        // full field of wrong letters is enabled too.
        validateButton.setEnabled(inputField.getText().length() == answerText.length());
        validateButton.setAlpha(validateButton.isEnabled() ? 1f : 0.5f);
    }

    @NonNull
    private static char[] sortAndCleanKeys(String allKeys) {
        // Fixed-cell characters are removed first, as they are never typed.
        for (String special : CodeField.SPECIAL_CHARS) {
            allKeys = allKeys.replace(special, "");
        }

        // The set removes duplicates and the sort uses case-sensitive String order, so answer
        // "LA-ROSE" with extras "XZ" gives keys A, E, L, O, R, S, X, Z.
        List<String> characters = new ArrayList<>(new HashSet<>(Arrays.asList(allKeys.split(""))));
        Collections.sort(characters);

        StringBuilder builder = new StringBuilder();
        for (String character : characters) {
            builder.append(character);
        }

        return builder.toString().toCharArray();
    }


    private void onEraseButtonClick(View view) {
        // Runs after CodeField has cleared a slot, so the button reflects the shorter text.
        updateValidateButton();
    }


    @Override
    public int preferredScreenOrientation() {
        return 13;
    }
}
