package com.aldenor.orpheodroidui.debug;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.keyboard.KeyboardActivity;
import com.aldenor.orpheodroidutils.ClassUtils;

/**
 * @class DebugKeyboardActivity
 *
 *  Activité affichant un clavier numérique permettant de lancer le mode debug
 */
public class DebugKeyboardActivity extends KeyboardActivity  {

  /**
     * Méthode appelée lors de la création de l'activité
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passage en portrait sur mobile
        if(!getResources().getBoolean(R.bool.isTablet)){
            // 12 is ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT: portrait only, phones only.
            setRequestedOrientation(12);
        }
    }

    /**
     * Initialisation de l'actionBar
     */
    @Override
    protected void initActionBar() {
        // Préparation de l'actionBar
        actionBar.setTitle("");
        actionBar.displayHome(false);
        actionBar.displayClose(true);
        actionBar.disableDebugMode();
    }


    /**
     * Update du bouton back
     */
    @Override
    protected void updateBackButtonVisibility() {
        actionBar.displayBack(false);
    }


    /**
     * Action cliquée sur le bouton play
     * @param v le bouton play de la vue
     */
    @Override
    protected void onPlayClicked(View v) {
        // Récupération du texte affiché
        String pin = txtDisplay.getText().toString();
        // Si la chaine est vide
        if (pin.isEmpty()) {
            return;
        }
        // Si le code est correct
        if (pin.equals("1379")) {
            // The debug screen opens only for exactly "1379"; a wrong code clears the display for
            // a new try.
            startDebugActivity();
            finish();
        } else {
            // On erase sinon
            txtDisplay.setText("");
        }
    }


    /**
     * Lancer l'activité de debug
     */
    protected void startDebugActivity() {
       // The target class is named in a string resource, so each build can pick its debug
       // activity; when it doesn't resolve, nothing starts but the keyboard still finishes.
       Class c = ClassUtils.getClassFromClassName(getString(R.string.intent_debug_activity));
        if (c != null) {
                Intent intent = new Intent(this, c);
                startActivity(intent);
        }
    }

}
