package com.aldenor.orpheodroidui.navigation;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

/**
 * The app's action bar: a title (text or logo image) between the navigation buttons (back, menu,
 * home, close) and the action buttons (scan, score, restart, favorite). The class used is named by
 * R.string.class_navigation_actionbar.
 */
public interface IBrateriaActionBar {

    /**
     * Puts this bar into the activity's support action bar.
     */
    void initActionBar(Activity activity, ActionBar actionBar);

    /**
     * In BrateriaActionBar this is null until initActionBar has run.
     */
    ActionBar getActionBar();

    /**
     * Like the display and listener methods, this needs initActionBar to have run first.
     */
    void setTitle(String title);

    String getTitle();

    /**
     * @return the view that shows a logo in place of the title
     */
    ImageView getTitleImageView();

    void displayHome(boolean display);

    void displayMenu(boolean display);

    void displayBack(boolean display);

    void displayClose(boolean display);

    void displayScan(boolean display);

    void displayScore(boolean display);

    void displayRestart(boolean display);

    /**
     * In BrateriaActionBar, set on the view directly; a later initActionBar replaces it.
     */
    void setOnClickMenuListener(View.OnClickListener listener);

    /**
     * Replaces the default back action (the activity's onBackPressed).
     */
    void setOnClickBackListener(View.OnClickListener listener);

    /**
     * Replaces the default close action (finishing the activity).
     */
    void setOnClickCloseListener(View.OnClickListener listener);

    void setOnScoreListener(View.OnClickListener listener);

    void setOnRestartListener(View.OnClickListener listener);

    /**
     * Turns off the hidden gesture that opens the debug screens.
     */
    void disableDebugMode();

    /**
     * Also removes the bar's elevation; the foreground colour is left as it is.
     */
    void setTransparentBackground();

    /**
     * Colours the title and the buttons.
     */
    void setForegroundColor(int color);

    /**
     * Shows the button that adds the stop to the favorites or removes it, when the application
     * offers favorites.
     */
    void initMenuPlus(Application application, Tour tour, Stop stop);
}
