/*
 * Abstract activity that shows a code keypad with a display line, an erase key and an OK key,
 * styled from ThemeManager colours. initActivity builds the whole screen in one pass. It wires
 * KeyboardView key presses to append to the display, loads an optional themed background image
 * asynchronously, applies theme colours with fixed fallbacks, and ends by calling initActionBar.
 * Subclasses supply initActionBar and onPlayClicked; onPlayClicked receives OK presses and reads
 * the typed code from the protected txtDisplay.
 */
package com.aldenor.orpheodroidui.stop.keyboard;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.widget.ImageViewCompat;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.ResourceUtils;

public abstract class KeyboardActivity extends NavigationViewActivity {

    /**
     * Holds the code typed so far; key presses append to it, erase trims it, and subclasses read
     * it when OK is pressed.
     */
    protected BrateriaTextView txtDisplay;
    @Override
    protected void initActivity(Application app, Bundle savedInstanceState) {
        // Res file
        setContentView(R.layout.stop_keyboard);

        // Text
        txtDisplay = (BrateriaTextView)findViewById(R.id.stop_keyboard_layout_text);
        txtDisplay.setDisableDebug(true);
        txtDisplay.setTextSize(FontSize.H3);

        // Code layout
        final RelativeLayout codeLayout = (RelativeLayout)findViewById(R.id.stop_keyboard_layout_text_layout);

        // Keyboard view
        final KeyboardView keyboardView = (KeyboardView)findViewById(R.id.stop_keyboard_view);
        // Each key press hands its key string to onKeyClicked, which appends it to the display.
        keyboardView.setOnKeyClickedListener(this::onKeyClicked);
        // Font
        try {
            // If the digit font cannot be loaded, the exception is ignored and the display keeps
            // its default typeface.
            Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/digit.ttf");
            txtDisplay.setTypeface(typeFace);
        } catch (Exception e) {
        }

        // erase btn
        final ImageView eraseBtn = (ImageView)findViewById(R.id.stop_keyboard_layout_keycode_c);
        eraseBtn.setOnClickListener(this::onEraseClicked);

        // play button
        View btnOk = findViewById(R.id.stop_keyboard_layout_container_ok);
        // The whole OK container is clickable, not only the OK key inside it, and it forwards to
        // the subclass's onPlayClicked.
        btnOk.setOnClickListener(this::onPlayClicked);

        // Background
        final ImageView backgroundImage = (ImageView) findViewById(R.id.stop_keyboard_background_imageview);

        final DataFilesPersistence filePersistence = new DataFilesPersistence(this);

        // Without a themed background URI, the background image view keeps whatever the layout
        // defines.
        if(ThemeManager.getInstance().getAssetUri("theme_keyboard_bg_image") != null)
        {
            filePersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_keyboard_bg_image"), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source)
                {
                    if(source != null)
                    {
                        // The bitmap is decoded from the local file path of the stored source; a
                        // null source or a failed decode leaves the background untouched.
                        Bitmap bmp = ImageFactory.createBitmapFromFilePath(KeyboardActivity.this, source.getFilePath());

                        if (bmp != null)
                        {
                            backgroundImage.setImageBitmap(bmp);
                        }
                    }
                }
            });
        }

        // Theme
        View mLayout = findViewById(R.id.stop_keyboard_layout);
        // Each colour comes from the theme when defined; otherwise white is used for backgrounds
        // and black for text.
        int bgColor = ThemeManager.getInstance().getColor("theme_keyboard_bg_color", Color.WHITE);
        mLayout.setBackgroundColor(bgColor);
        int txtColor = ThemeManager.getInstance().getColor("theme_keyboard_code_color", Color.BLACK);
        txtDisplay.setTextColor(txtColor);
        // The erase icon is tinted with the code text colour so the two always match.
        ImageViewCompat.setImageTintList(eraseBtn, ResourceUtils.getSelectableColorStateList(txtColor));
        // The bgColor variable is reused here for the code strip behind the display.
        bgColor = ThemeManager.getInstance().getColor("theme_keyboard_bg_color_code", Color.WHITE);
        codeLayout.setBackgroundColor(bgColor);
        View okKey = findViewById(R.id.stop_keyboard_layout_keycode_ok);
        bgColor = ThemeManager.getInstance().getColor("theme_keyboard_bg_color_ok_button", Color.WHITE);
        okKey.setBackgroundColor(bgColor);
        // The OK key may be a plain view in some layouts; text styling applies only when it is an
        // BrateriaTextView.
        if(okKey instanceof BrateriaTextView)
        {
            txtColor = ThemeManager.getInstance().getColor("theme_keyboard_text_color_ok_button", Color.BLACK);
            ((BrateriaTextView) okKey).setTextSize(FontSize.H5);
            ((BrateriaTextView) okKey).setTextColor(txtColor);
        }
        // Number keys get their fill, stroke and text colours from three separate theme keys.
        int bgKeyboardColor = ThemeManager.getInstance().getColor("theme_keyboard_bg_color_numbers", Color.WHITE);
        int strokeCol = ThemeManager.getInstance().getColor("theme_keyboard_stroke_bg_color_numbers", Color.BLACK);
        txtColor = ThemeManager.getInstance().getColor("theme_keyboard_text_color_numbers", Color.BLACK);
        keyboardView.setKeyTextColor(txtColor);
        keyboardView.setKeyBackgroundColor(bgKeyboardColor, strokeCol);


        // back nav bar
        initActionBar();
    }

    /**
     * Called last in initActivity, after the views and theme colours are set.
     */
    protected abstract void initActionBar();

    /**
     * Receives OK presses; the implementation reads and handles the code in txtDisplay.
     */
    protected abstract void onPlayClicked(View view);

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
        final int max = 19;
        // Lengths are checked after appending, so the display holds at most 18 characters; a key
        // that would make 19 is dropped and the text stays as it was.
        if(text.length() < max)
        {
            txtDisplay.setText(text);
        }
    }
}
