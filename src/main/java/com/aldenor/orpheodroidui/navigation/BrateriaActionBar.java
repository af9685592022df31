/*
 * Builds the bar from an inflated custom view, keeps its title and eight button views, and styles
 * them from theme colours. initActionBar must run first, because every view field stays null until
 * then. Back and close read their listener fields at tap time, so a listener set later still wins
 * over the default action. The home, menu, score and restart setters instead replace the view's
 * own click listener. initMenuPlus needs the activity held by the weak reference, so it hides the
 * favorite button once that activity is gone.
 */
package com.aldenor.orpheodroidui.navigation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.ActivityUtils;
import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.debug.DebugKeyboardActivity;
import com.aldenor.orpheodroidui.presenters.FavoritePresenter;
import com.aldenor.orpheodroidutils.ClassUtils;

import java.lang.ref.WeakReference;

/**
 * The default action bar: the custom view actionbar_custom_view put into the activity's support
 * action bar, coloured by the theme properties theme_nav_bar_bg_color and
 * theme_nav_bar_text_color. Every button starts hidden. A long press on the title opens the
 * debug keyboard, unless {@link #disableDebugMode()} was called.
 */
public class BrateriaActionBar implements IBrateriaActionBar {

    /**
     * Holds the activity weakly and starts empty, so get() returns null until initActionBar stores
     * the activity or after it is collected; initMenuPlus checks for that.
     */
    protected WeakReference<Activity> activityReference = new WeakReference<>(null);
    protected ActionBar actionBar;

    protected BrateriaTextView titleTextView;
    protected ImageView titleImageView;
    protected ImageView backImageView;
    protected ImageView closeImageView;
    protected ImageView menuImageView;
    protected ImageView homeImageView;
    protected ImageView scanImageView;
    protected ImageView scoreImageView;
    protected ImageView restartImageView;
    protected ImageView plusImageView;

    private View.OnClickListener onClickBackListener;
    private View.OnClickListener onClickCloseListener;
    /**
     * Read at every long press rather than when the listener is set, so disableDebugMode also
     * works after initActionBar.
     */
    private boolean debugModeEnabled = true;

    @Override
    public void initActionBar(Activity activity, ActionBar actionBar) {
        activityReference = new WeakReference<>(activity);
        this.actionBar = actionBar;

        // Inflated with no parent, so the layout's own root layout attributes are dropped; the
        // MATCH_PARENT params passed to setCustomView below size it instead.
        View customView = LayoutInflater.from(activity).inflate(R.layout.actionbar_custom_view, null);
        titleTextView = customView.findViewById(R.id.actionbar_custom_view_title);
        titleImageView = customView.findViewById(R.id.actionbar_custom_view_logo);
        backImageView = customView.findViewById(R.id.actionbar_custom_view_back);
        closeImageView = customView.findViewById(R.id.actionbar_custom_view_close);
        menuImageView = customView.findViewById(R.id.actionbar_custom_view_menu);
        homeImageView = customView.findViewById(R.id.actionbar_custom_view_home);
        scanImageView = customView.findViewById(R.id.actionbar_custom_view_scan);
        scoreImageView = customView.findViewById(R.id.actionbar_custom_view_score);
        restartImageView = customView.findViewById(R.id.actionbar_custom_view_restart);
        plusImageView = customView.findViewById(R.id.actionbar_custom_view_plus);

        titleTextView.setTextSize(FontSize.H6);

        // Turns off the built-in title, home icon and up arrow so that only the custom view is
        // drawn.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The toolbar keeps a start inset by default; zeroing it lets the custom view begin at the
        // very edge. The check skips this when the parent is not a Toolbar.
        if (customView.getParent() instanceof Toolbar) {
            ((Toolbar) customView.getParent()).setContentInsetsAbsolute(0, 0);
        }

        // Falls back to the white colour resource when the theme has no value for this key; the
        // foreground falls back to title_text the same way.
        int bgColor = ThemeManager.getInstance().getColor("theme_nav_bar_bg_color", ContextCompat.getColor(activity, R.color.white));
        actionBar.setBackgroundDrawable(new ColorDrawable(bgColor));
        setForegroundColor(ThemeManager.getInstance().getColor("theme_nav_bar_text_color", ContextCompat.getColor(activity, R.color.title_text)));

        // The listener field is checked at tap time: a non-null listener replaces the default, and
        // null (the default) calls the activity's onBackPressed.
        backImageView.setOnClickListener(v -> {
            if (onClickBackListener != null) {
                onClickBackListener.onClick(v);
            } else {
                activity.onBackPressed();
            }
        });
        // Same rule as back, with finishing the activity as the default.
        closeImageView.setOnClickListener(v -> {
            if (onClickCloseListener != null) {
                onClickCloseListener.onClick(v);
            } else {
                activity.finish();
            }
        });
        // The target activity is named by the string resource intent_home_click; when that name
        // resolves to no class, the tap does nothing. setOnClickHomeListener replaces this
        // listener entirely.
        homeImageView.setOnClickListener(v -> {
            Class<?> homeClass = ClassUtils.getClassFromClassName(activity.getString(R.string.intent_home_click));
            if (homeClass != null) {
                ActivityUtils.startActivityClearTask(activity, new Intent(activity, homeClass));
            }
        });
        scanImageView.setOnClickListener(v -> {
            Intent intent = new Intent(activity, BootActivity.class);
            intent.putExtra(BootActivity.EXTRA_FORCE_SHOW_QRCODE, true);
            activity.startActivity(intent);
        });
        // Returning false leaves the long press unconsumed once debug mode is off.
        titleTextView.setOnLongClickListener(v -> {
            if (!debugModeEnabled) {
                return false;
            }
            activity.startActivity(new Intent(activity, DebugKeyboardActivity.class));
            return true;
        });
    }

    @Override
    public ActionBar getActionBar() {
        return actionBar;
    }

    @Override
    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    @Override
    public String getTitle() {
        return titleTextView.getText().toString();
    }

    @Override
    public ImageView getTitleImageView() {
        return titleImageView;
    }

    @Override
    public void displayHome(boolean display) {
        show(homeImageView, display);
    }

    @Override
    public void displayMenu(boolean display) {
        show(menuImageView, display);
    }

    @Override
    public void displayBack(boolean display) {
        show(backImageView, display);
    }

    @Override
    public void displayClose(boolean display) {
        show(closeImageView, display);
    }

    @Override
    public void displayScan(boolean display) {
        show(scanImageView, display);
    }

    @Override
    public void displayScore(boolean display) {
        show(scoreImageView, display);
    }

    @Override
    public void displayRestart(boolean display) {
        show(restartImageView, display);
    }

    /**
     * Unlike back and close, this overwrites the view's listener, so the default home behaviour
     * set in initActionBar is lost.
     */
    public void setOnClickHomeListener(View.OnClickListener listener) {
        homeImageView.setOnClickListener(listener);
    }

    @Override
    public void setOnClickMenuListener(View.OnClickListener listener) {
        menuImageView.setOnClickListener(listener);
    }

    @Override
    public void setOnClickBackListener(View.OnClickListener listener) {
        // Only stored, because the click listener from initActionBar reads it; passing null brings
        // back the default onBackPressed.
        onClickBackListener = listener;
    }

    @Override
    public void setOnClickCloseListener(View.OnClickListener listener) {
        onClickCloseListener = listener;
    }

    @Override
    public void setOnScoreListener(View.OnClickListener listener) {
        scoreImageView.setOnClickListener(listener);
    }

    @Override
    public void setOnRestartListener(View.OnClickListener listener) {
        restartImageView.setOnClickListener(listener);
    }

    @Override
    public void disableDebugMode() {
        debugModeEnabled = false;
    }

    /**
     * Elevation 0 removes the bar's shadow, which would otherwise still show under a transparent
     * background.
     */
    @Override
    public void setTransparentBackground() {
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        actionBar.setElevation(0);
    }

    @Override
    public void setForegroundColor(int color) {
        titleTextView.setTextColor(color);
        // Covers all eight buttons but not titleImageView, so a logo keeps its own colours.
        for (ImageView button : new ImageView[]{backImageView, closeImageView, menuImageView, homeImageView,
                scanImageView, scoreImageView, restartImageView, plusImageView}) {
            button.setColorFilter(color);
        }
    }

    @Override
    public void initMenuPlus(Application application, Tour tour, Stop stop) {
        Activity activity = activityReference.get();
        // The button is hidden and keeps any earlier click listener when the activity is gone,
        // when the tour or stop is null, or when the application has no FAVORITES menu action.
        if (activity == null || tour == null || stop == null
                || !TourMLManager.getInstance().hasMenuAction(application, "FAVORITES")) {
            show(plusImageView, false);
            return;
        }
        FavoritePresenter favoritePresenter = new FavoritePresenter(activity);
        updateFavoriteButton(favoritePresenter.isStopAlreadyInFavorites(stop));
        plusImageView.setOnClickListener(v -> {
            // The state is read again at each tap instead of being cached. For example, a stop not
            // yet saved is added on the first tap, its icon turns to the added one, and a second
            // tap removes it.
            if (favoritePresenter.isStopAlreadyInFavorites(stop)) {
                favoritePresenter.removeStopFromFavorites(tour, stop);
            } else {
                favoritePresenter.addStopToFavorites(tour, stop);
            }
            updateFavoriteButton(favoritePresenter.isStopAlreadyInFavorites(stop));
        });
        show(plusImageView, true);
    }

    private void updateFavoriteButton(boolean isFavorite) {
        // The icon and the spoken description are switched together, so the description always
        // names what the next tap will do.
        plusImageView.setImageResource(isFavorite ? R.drawable.menu_plus_favorite_added : R.drawable.menu_plus_favorite);
        plusImageView.setContentDescription(plusImageView.getContext().getString(
                isFavorite ? R.string.menu_plus_remove_from_favorites : R.string.menu_plus_add_to_favorites));
    }

    private static void show(View view, boolean display) {
        // GONE rather than INVISIBLE, so hidden buttons take no room and the title can use the
        // space.
        view.setVisibility(display ? View.VISIBLE : View.GONE);
    }
}
