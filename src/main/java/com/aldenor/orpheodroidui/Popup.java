/*
 * Builds a dialog from the popup layout, with a transparent window background so that only the
 * layout's own shape shows, and OK and Cancel labels translated for the default locale.
 * show(title, message, listener) fills both texts, wires both buttons and then displays the
 * dialog. hideCancelButton hides Cancel and the line beside it, and show never changes visibility,
 * so the two calls can come in either order.
 */
package com.aldenor.orpheodroidui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;

/**
 * A message box in the app's colours, with an OK and a Cancel button. It closes only through
 * its buttons.
 */
public class Popup extends Dialog {

    public interface IPopupButtonListener {
        void onOk();

        void onCancel();
    }

    private final TextView txtTitle;
    private final TextView txtMessage;
    private final TextView btnOk;
    private final TextView btnCancel;
    private final View buttonsSeparator;

    public Popup(Context context) {
        super(context);
        // The no-title feature has to be requested before setContentView, because Android refuses
        // window features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCancelable(false);

        txtTitle = findViewById(R.id.popup_title);
        txtMessage = findViewById(R.id.popup_message);
        btnOk = findViewById(R.id.popup_ok);
        btnCancel = findViewById(R.id.popup_cancel);
        buttonsSeparator = findViewById(R.id.popup_buttons_vertical_line);

        btnOk.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(context, "ui_ok"));
        btnCancel.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(context, "ui_cancel"));
    }

    public void hideCancelButton() {
        btnCancel.setVisibility(View.GONE);
        buttonsSeparator.setVisibility(View.GONE);
    }

    public void show(String title, String message, IPopupButtonListener listener) {
        txtTitle.setText(title);
        txtMessage.setText(message);
        // Both click handlers are replaced on every show, so a reused popup reports to its latest
        // listener. Each button dismisses before calling back, and with a null listener it only
        // dismisses.
        btnOk.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onOk();
            }
        });
        btnCancel.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        });
        show();
    }
}
