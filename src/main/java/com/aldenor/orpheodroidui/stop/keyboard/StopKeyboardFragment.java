/*
 * Fragment form of the code keypad: the user types a numeric code and OK opens the tour stop whose
 * keycode_keyboard property has that value. Colours, the instruction text and the background image
 * are taken first from properties of the current stop and then from ThemeManager, with fixed
 * defaults last. Key presses and erase edit the txtDisplay text. onPlayClicked takes that text,
 * empties the display, parses it, and either toggles the speaker mode for code 9999 or passes the
 * number to playCode. playCode scans the tour's stops and either opens the match, through the
 * hosting IMenuActivity when there is one, or shows an invalid-code dialog.
 */
package com.aldenor.orpheodroidui.stop.keyboard;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ImageViewCompat;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.AnalyticsManager;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.menu.IMenuActivity;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidui.stop.StopLauncher;
import com.aldenor.orpheodroidutils.ResourceUtils;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class extends StopFragment to show a keyboard
 * a typed code opens the matching stop
 *
 * in Xml this class use a file stop_keyboard
 *
 * properties read from the stop :
 *
 * keyboard_instruction_disabled
 * keyboard_instruction_text : String instruction
 * keyboard_instruction_text_color : Color
 * keyboard_code_color : Color
 * keyboard_bg_color : Color
 * keyboard_bg_image : Asset
 * keyboard_bg_color_code : Color
 * keyboard_bg_color_ok_button : Color
 * keyboard_text_color_ok_button
 * keyboard_text_color_numbers
 * keyboard_bg_color_numbers
 * keyboard_stroke_bg_color_numbers
 *
 *
 */

public class StopKeyboardFragment extends StopFragment
{

    protected Logger LOG = LoggerFactory.getLogger(StopKeyboardFragment.class);


    protected BrateriaTextView txtDisplay;
    protected KeyboardView keyboardView;
    /**
     * Kept so refresh can request a new layout pass on the root keyboard layout.
     */
    protected ViewGroup mLayout;
    protected RelativeLayout codeLayout;



    @Override
    public void onResume()
    {
        super.onResume();

        // The screen-view analytics event is sent only while the fragment is attached to an
        // activity.
        if(getActivity() != null)
        {
            String eventName = getResources().getString(R.string.analytics_screen_keyboard);
            AnalyticsManager.sendScreenView(txtDisplay.getContext(), eventName, this.getClass().getSimpleName());
        }
    }

    //----------------------------------------------------------------------------------------------

    // Fragment lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Load the layout
        View view = inflater.inflate(R.layout.stop_keyboard, container, false);

        mLayout = (ViewGroup)view.findViewById(R.id.stop_keyboard_layout);
        txtDisplay = (BrateriaTextView)view.findViewById(R.id.stop_keyboard_layout_text);
        keyboardView = (KeyboardView) view.findViewById(R.id.stop_keyboard_view);
        codeLayout = (RelativeLayout) view.findViewById(R.id.stop_keyboard_layout_text_layout);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        txtDisplay.setDisableDebug(true);
        txtDisplay.setTextSize(FontSize.H3);
        // Starts each new view with an empty code.
        txtDisplay.setText("");
        // Font
        try {
            // If the digit font is missing or fails to load, the exception is ignored and the
            // default typeface stays.
            Typeface typeFace = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/digit.ttf");
            txtDisplay.setTypeface(typeFace);
        } catch (Exception e) {
        }

        // Erase button
        final ImageView eraseBtn = (ImageView)view.findViewById(R.id.stop_keyboard_layout_keycode_c);
        // Gives the icon-only erase button a spoken label for screen readers.
        String eraseStr = TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "voiceover_erase");
        eraseBtn.setContentDescription(eraseStr);
        eraseBtn.setOnClickListener(this::onEraseClicked);

        // Play button
        View btnOk = view.findViewById(R.id.stop_keyboard_layout_container_ok);
        btnOk.setOnClickListener(this::onPlayClicked);

        // Runs here, after the view exists, because initBackgroundImage finds its image view
        // through getView().
        initBackgroundImage();


        // Colour lookup order for every element below is the stop property, then the theme colour,
        // then a hard default.
        Integer bgColor = TourMLManager.getInstance().getColorProperty(mStop, "keyboard_bg_color");
        if(bgColor == null)
        {
            bgColor = ThemeManager.getInstance().getColor("theme_keyboard_bg_color", Color.WHITE);
        }
        View mLayout = view.findViewById(R.id.stop_keyboard_layout);
        mLayout.setBackgroundColor(bgColor);


        Integer txtColor;
        txtColor = TourMLManager.getInstance().getColorProperty(mStop, "keyboard_code_color");
        if(txtColor == null)
        {
            txtColor = ThemeManager.getInstance().getColor("theme_keyboard_code_color", Color.BLACK);
        }
        txtDisplay.setTextColor(txtColor);
        ImageViewCompat.setImageTintList(eraseBtn, ResourceUtils.getSelectableColorStateList(txtColor));

        // The code strip behind the display, the OK button and the number keys default to
        // transparent here, while the root background defaults to white and text defaults to
        // black.
        bgColor = TourMLManager.getInstance().getColorProperty(mStop, "keyboard_bg_color_code");
        if(bgColor == null)
        {
            bgColor = ThemeManager.getInstance().getColor("theme_keyboard_bg_color_code", Color.TRANSPARENT);
        }
        codeLayout.setBackgroundColor(bgColor);

        bgColor = TourMLManager.getInstance().getColorProperty(mStop, "keyboard_bg_color_ok_button");
        if(bgColor == null)
        {
            bgColor = ThemeManager.getInstance().getColor("theme_keyboard_bg_color_ok_button", Color.TRANSPARENT);
        }
        View okKey = view.findViewById(R.id.stop_keyboard_layout_keycode_ok);
        okKey.setBackgroundColor(bgColor);
        // Text colour and size are applied only when the OK key is a text view.
        if(okKey instanceof BrateriaTextView)
        {
            txtColor = TourMLManager.getInstance().getColorProperty(mStop, "keyboard_text_color_ok_button");
            if(txtColor == null)
            {
                txtColor = ThemeManager.getInstance().getColor("theme_keyboard_text_color_ok_button", Color.BLACK);
            }
            ((BrateriaTextView) okKey).setTextColor(txtColor);
            ((BrateriaTextView) okKey).setTextSize(FontSize.H5);
        }

        final BrateriaTextView txtDescription = (BrateriaTextView) view.findViewById(R.id.stop_keyboard_txt_description);

        // When this property is present the instruction text is left untouched.
        boolean isDescriptionDisabled = TourMLManager.getInstance().isProperty(mStop, "keyboard_instruction_disabled");

        if(!isDescriptionDisabled)
        {
            txtDescription.setTextSize(FontSize.body1);

            // Get the keyboard_instruction_text property that contains the description
            String title = TourMLManager.getInstance().getProperty(mStop, "keyboard_instruction_text");

            // An empty or missing stop instruction falls back to the translated default
            // instruction.
            if (TextUtils.isEmpty(title))
            {
                // Load default template
                title = TranslationManager.getInstance().getTranslationForDefaultLocale(view.getContext(), "stop_keyboard_default_instruction");
            }


            // Build the text
            if (!android.text.TextUtils.isEmpty(title)) {
                // The description is made visible only when there is text to show.
                txtDescription.setText(title);
                txtDescription.setVisibility(View.VISIBLE);

                // Without a stop colour the description keeps its layout colour; there is no theme
                // fallback for it.
                Integer txtDescColor = TourMLManager.getInstance().getColorProperty(mStop, "keyboard_instruction_text_color");

                if(txtDescColor != null)
                {
                    txtDescription.setTextColor(txtDescColor);
                }
            }
        }


        // Each key press passes its key string to onKeyClicked, which appends it to the display.
        keyboardView.setOnKeyClickedListener(this::onKeyClicked);
        Integer txtKeyboardColor = TourMLManager.getInstance().getColorProperty(mStop, "keyboard_text_color_numbers");
        if(txtKeyboardColor == null)
        {
            txtKeyboardColor = ThemeManager.getInstance().getColor("theme_keyboard_text_color_numbers", Color.BLACK);
        }
        keyboardView.setKeyTextColor(txtKeyboardColor);
        Integer bgKeyboardColor = TourMLManager.getInstance().getColorProperty(mStop, "keyboard_bg_color_numbers");
        if(bgKeyboardColor == null)
        {
            bgKeyboardColor = ThemeManager.getInstance().getColor("theme_keyboard_bg_color_numbers", Color.TRANSPARENT);
        }
        Integer strokeCol = TourMLManager.getInstance().getColorProperty(mStop, "keyboard_stroke_bg_color_numbers");
        if(strokeCol == null)
        {
            strokeCol = ThemeManager.getInstance().getColor("theme_keyboard_stroke_bg_color_numbers", Color.TRANSPARENT);
        }
        // The key fill and stroke each resolve separately, so a stop may override one and take the
        // other from the theme.
        keyboardView.setKeyBackgroundColor(bgKeyboardColor, strokeCol);
    }

    @Override
    public void refresh()
    {
        // nav bar
        updateActionBar();

        // Force a new layout pass when the menu configuration asks for it
        if(isAdded() && getResources().getBoolean(R.bool.menu_force_fragments_redraw_layout))
        {
            // Post the layout request on the layout
            if (mLayout != null)
            {
                // Posting with no delay runs requestLayout on the next pass of the main message
                // loop rather than during refresh itself.
                mLayout.postDelayed(() -> mLayout.requestLayout(), 0);
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void clear()
    {

    }

    protected void initBackgroundImage()
    {
        final View view = getView();
        // With no view yet or no dataPersistence, no background is loaded.
        if(view != null && dataPersistence != null) {
            final ImageView backgroundImage = (ImageView) view.findViewById(R.id.stop_keyboard_background_imageview);

            // Try to load background of POI
            Asset asset = TourMLManager.getInstance().getAsset(mTour, mStop, "keyboard_bg_image");
            // A keyboard_bg_image asset on the stop takes priority over the theme background.
            if(asset != null) {
                AssetPresenter.INSTANCE.loadBitmapInto(view.getContext(), dataPersistence, asset, backgroundImage);
            } else {
                // Fall back to the theme keyboard background
                String defaultBg = ThemeManager.getInstance().getAssetUri("theme_keyboard_bg_image");
                // With neither a stop asset nor a theme URI, the layout's own background image
                // stays.
                if(defaultBg != null) {
                    AssetPresenter.INSTANCE.loadBitmapInto(dataPersistence, defaultBg, backgroundImage);
                }
            }
        }
    }

    @Override
    public int preferredScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    protected void openStop(Stop stop)
    {
        // A detached fragment cannot navigate, so the call is ignored.
        if(getActivity() == null)
        {
            return;
        }

        // A host that implements IMenuActivity opens the stop itself; any other host goes through
        // StopLauncher with the current tour.
        if (getActivity() instanceof IMenuActivity) {
            ((IMenuActivity)getActivity()).openStop(mTour, stop, false, false);
        } else {
            StopLauncher.openStop(getActivity(), stop,mTour);
        }
    }

    // -----------------------------------------------------------

    private void onEraseClicked(View view)
    {

        String text = txtDisplay.getText().toString();
        // Removes the last character, so "123" becomes "12"; on an empty display nothing happens.
        if (!text.isEmpty()) {
            text = text.substring(0, text.length() - 1);
            txtDisplay.setText(text);
        }
    }

    private void onKeyClicked(String key)
    {
        String text = this.txtDisplay.getText().toString();
        text += key;
        // The check comes after appending, so at most 18 characters are kept; even 18 nines fit in
        // a long, so length alone never makes Long.parseLong overflow.
        final int max = 19;
        if(text.length() < max)
        {
            txtDisplay.setText(text);
        }
    }

    private void onPlayClicked(View view)
    {
        String text = txtDisplay.getText().toString();
        // The display is cleared before the code is checked, so a code is used once whether or not
        // it matches.
        txtDisplay.setText("");
        if(text.length() > 0)
        {
            try
            {
                // Text that Long.parseLong rejects is caught below, logged and dropped without a
                // dialog.
                Long codeValue = Long.parseLong(text);
                // Code 9999 never looks for a stop; it only toggles the force-speaker output on a
                // visioguide device and does nothing elsewhere.
                if(codeValue == 9999)
                {

                    if(VisioguideManager.isVisioguide(view.getContext()) && getActivity() != null)
                    {
                        try
                        {
                            // Toggle visioguide forceSpeaker : Speaker or Headphones for sound output
                            LOG.debug("TOGGLE OUTPUT SOUND SPEAKER/HEADPHONE");
                            ((BrateriaApplication)getActivity().getApplication()).toggleForceSpeaker();

                            // The toast confirms the toggle but does not say which output is now
                            // active.
                            Toast.makeText(getContext(), "Toggle Force Speaker", Toast.LENGTH_SHORT).show();

                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                else
                {
                    playCode(codeValue);
                }

            }
            catch(NumberFormatException e)
            {
                // Unparseable input only prints a stack trace; the display has already been
                // cleared.
                e.printStackTrace();
            }

        }
    }

    private void playCode(long code)
    {

        Stop codeStop = null;
        // Without a tour or a stop list, codeStop stays null and the invalid-code dialog is shown.
        if(mTour != null && mTour.getStopList() != null)
        {
            // Find the stop whose keycode matches
            Iterator<Stop> iterator = mTour.getStopList().iterator();

            while(iterator.hasNext())
            {
                Stop stop = iterator.next();
                String value = TourMLManager.getInstance().getProperty(stop, "keycode_keyboard");

                // Both sides are compared as numbers, so a typed "0012" matches a keycode of "12";
                // the first matching stop in list order wins.
                if(value != null && Long.parseLong(value) == code)
                {
                    codeStop = stop;
                    break;
                }
            }
        }

        // Nothing is opened and no dialog is shown once the fragment has left its activity.
        if(getActivity() != null)
        {
            if(codeStop != null)
            {
                openStop(codeStop);

                String eventName = getResources().getString(R.string.analytics_screen_keyboard);
                // The analytics selection event is sent only for a matched code, after the stop
                // has been opened.
                AnalyticsManager.sendSelectPoi(txtDisplay.getContext(), mTour, codeStop, eventName);
            }
            else
            {
                // Invalid code
                onInvalidCode();
            }
        }
    }

    /**
     * Shows a translated title and message with a single OK button that just closes the dialog;
     * subclasses can override this to react differently.
     */
    protected void onInvalidCode()
    {
        // Invalid code
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        String title = TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "stop_keyboard_invalid_title");
        String message = TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "stop_keyboard_invalid_message");
        dialogBuilder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ui_ok), null)
                .show();
    }
}
