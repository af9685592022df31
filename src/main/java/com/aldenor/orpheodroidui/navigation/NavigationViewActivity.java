/*
 * Base activity that hosts a subclass layout inside a common navigation frame with a side drawer
 * menu, a pluggable action bar, an overlay for bubbles and an optional portrait lock. onCreate
 * restores the current tour from saved state, reads a tour to restore from the intent, and builds
 * the action bar from a class-name resource. It then either returns to boot when no application is
 * loaded or calls the subclass's initActivity. setContentView wraps every layout so the bubble
 * container exists, and onResume/onPause pair the bubble receiver and orientation listener. The
 * tour held in tourToRestore is made current again in onDestroy.
 */
package com.aldenor.orpheodroidui.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.aldenor.orpheodroidcontroller.ApplicationIntentFeatures;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.ActivityUtils;
import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.scenarios.BubbleManager;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.scenarios.score.ScoreActivity;
import com.aldenor.orpheodroidutils.ClassUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the base Navigation View Activity, that can be extended in order to have the base menu and actionBar.
 */
public abstract class NavigationViewActivity extends AppCompatActivity implements IBrateriaActivity {

    /**
     * Bundle key for the current tour id; written by onSaveInstanceState and read by onCreate.
     */
    public static final String EXTRA_CURRENT_TOUR_ID = "NavigationViewActivity.EXTRA_CURRENT_TOUR_ID";
    /**
     * Intent extra with the id of a saved tour that becomes current again when this activity is
     * destroyed.
     */
    public static final String EXTRA_RESTORE_TOUR_ID = "NavigationViewActivity.EXTRA_RESTORE_TOUR_ID";
    private final Logger LOG = LoggerFactory.getLogger(getClass());

    protected DrawerLayout mDrawerLayout;
    protected NavigationView navigationView;
    /**
     * Boolean indicating if the menu is opened/closed
     */
    protected boolean isNavViewOpened = false;
    /**
     * Root view of the bubbles
     */
    protected ViewGroup bubbleContainer;
    /**
     * ActionBar intended to contain menu button/score button/back button/title
     */
    protected IBrateriaActionBar actionBar;

    /**
     * Non-null only between registerBubbleReceiver and unregisterBubbleReceiver.
     */
    private BroadcastReceiver bubbleReceiver;

    /**
     * Created in every onCreate path, because onPause disables it unconditionally.
     */
    public PortraitOrientationListener portraitOrientationListener;

    /**
     * If a tour is set, save it to restore it after leaving the current {@link NavigationViewActivity}.
     */
    public Tour tourToRestore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        IDataPersistence dataPersistence = new DataFilesPersistence(this);
        // An empty or missing id means no tour was saved; the id must also exist in persistence
        // before loading, and the loaded tour becomes the current tour.
        if (savedInstanceState != null) {
            String tourId = savedInstanceState.getString(EXTRA_CURRENT_TOUR_ID, "");
            if (!tourId.isEmpty() && dataPersistence.isTourSaved(tourId)) {
                dataPersistence.getTourById(tourId, new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadTour(Tour tour) {
                        TourMLManager.getInstance().setCurrentTour(tour, NavigationViewActivity.this);
                    }
                });
            }
        }
        super.onCreate(savedInstanceState);
        LOG.debug("onCreate");
        ((BrateriaApplication) getApplicationContext()).refreshDefaultLocale();
        // Sticky immersive mode hides the navigation bar while still letting edge swipes show it
        // briefly.
        if(ApplicationIntentFeatures.instance.hideNavigationBar){
            LOG.info("Hide navigation bar");
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            // Swiping in from the edge only shows the navigation bar temporarily
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        getWindow().setStatusBarColor(Color.BLACK);
        String tourId = getIntent().getStringExtra(EXTRA_RESTORE_TOUR_ID);
        if(tourId != null && dataPersistence.isTourSaved(tourId)){
            dataPersistence.getTourById(tourId, new PersistenceHandler() {
                @Override
                public void onSuccessLoadTour(Tour tour) {
                    tourToRestore = tour;
                }
            });
        }
        // The action bar class comes from the class_navigation_actionbar resource and is used
        // right away without a null check, so that resource must name an IBrateriaActionBar.
        actionBar = (IBrateriaActionBar) ClassUtils.newInstanceFromClassName(getString(R.string.class_navigation_actionbar));
        actionBar.initActionBar(this, getSupportActionBar());
        actionBar.setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "app_name_title_bar"));
        // The activity title is a single space; the visible title is the one given to the custom
        // action bar just above.
        setTitle(" ");
        // Without a loaded application the task is cleared and boot restarts, and initActivity is
        // skipped.
        if (TourMLManager.getInstance().getCurrentApplication() == null) {
            // Go back to boot activity
            Intent intent = new Intent(this, BootActivity.class);
            ActivityUtils.startActivityClearTask(this, intent);
        } else {
            initActivity(TourMLManager.getInstance().getCurrentApplication(), savedInstanceState);
        }

        //Lock screen only on phone not on tablet.
        portraitOrientationListener = new PortraitOrientationListener(this) {
            @Override
            void onPortrait() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            @Override
            void onReversePortrait() {
                // The prevent_reverse_portrait resource turns upside-down portrait into a no-op,
                // so the current orientation stays requested.
                if (!getResources().getBoolean(R.bool.prevent_reverse_portrait)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
            }
        };

        // Add background image if one is defined in theme
        String backgroundImageUri = ThemeManager.getInstance().getAssetUri("theme_app_bg_image");
        // The background view is optional in layouts, so the image is loaded only when both the
        // theme asset and the view exist.
        ImageView backgroundImageView = (ImageView) findViewById(R.id.navigation_img_background);
        if (backgroundImageUri != null && backgroundImageView != null) {
            AssetPresenter.INSTANCE.loadBitmapInto(dataPersistence, backgroundImageUri, backgroundImageView);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every subclass layout is inflated into navigation_content of the shared base layout, so
        // the drawer and bubble overlay surround it.
        super.setContentView(R.layout.navigation_base);
        // Add initial activity view
        LayoutInflater.from(this).inflate(layoutResID, (ViewGroup) findViewById(R.id.navigation_content), true);
        // Sets bubble container
        bubbleContainer = (ViewGroup) findViewById(R.id.bubbles);
    }

    @Override
    public void setContentView(View view) {
        // Same wrapping as the layout-id overload, for a ready-made view.
        super.setContentView(R.layout.navigation_base);
        // Add initial activity view
        ((ViewGroup) findViewById(R.id.navigation_content)).addView(view);
        // Sets bubble container
        bubbleContainer = (ViewGroup) findViewById(R.id.bubbles);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current tour id is saved only when a tour to restore was set; an absent current tour
        // is saved as "", which onCreate reads as no tour.
        if(tourToRestore != null){
            Tour currentTour = TourMLManager.getInstance().getCurrentTour();
            outState.putString(EXTRA_CURRENT_TOUR_ID, currentTour != null ? currentTour.getId() : "");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bubble container exists only after setContentView ran; the receiver re-runs
        // checkBubbles on each BubbleManager update broadcast.
        if (bubbleContainer != null) {
            registerBubbleReceiver();
            // Post in order to wait layout being initialized
            bubbleContainer.post(this::checkBubbles);
        } else {
            LOG.warn("No bubble container available");
        }

        // The orientation listener is enabled only when the portrait lock applies to this activity
        // and device.
        if (shouldLockScreenToPortrait()) {
            portraitOrientationListener.enable();
        }
    }

    @Override
    protected void onPause() {
        // Undoes what onResume set up, so no receiver or sensor listener stays active while
        // paused.
        portraitOrientationListener.disable();
        unregisterBubbleReceiver();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If a tour was defined to be restored, restore it
        if(tourToRestore != null){
            TourMLManager.getInstance().setCurrentTour(tourToRestore, this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The back button check is deferred 400 ms after each focus change, on the looper of the
        // thread that created the Handler.
        final Handler handler = new Handler();
        handler.postDelayed(this::updateBackButtonVisibility, 400);
    }

    /**
     * Initializes the drawer layout, the NavigationView and its menu.
     *
     * @param idNavigationView the navigation view identifier from the parent layout
     * @param idDrawerLayout   the drawer layout identifier from the parent layout
     */
    protected void initNavigationView(final int idNavigationView, int idDrawerLayout) {
        // Both views come from the subclass layout; when either is missing the whole drawer setup
        // is skipped and mDrawerLayout or navigationView stays null.
        mDrawerLayout = (DrawerLayout) findViewById(idDrawerLayout);
        navigationView = (NavigationView) findViewById(idNavigationView);
        if (mDrawerLayout != null && navigationView != null) {
            // Starts locked closed; the lock is relaxed below only when shouldShowMenu allows it.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, navigationView);
            Integer themeMenuBgColor = ThemeManager.getInstance().getProperty("theme_menu_bg_color");
            if (themeMenuBgColor != null) {
                navigationView.setBackgroundColor(themeMenuBgColor);
            }
            ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                    R.string.menu_drawer_open, R.string.menu_drawer_close) {

                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    invalidateOptionsMenu();
                    // Only the navigation drawer updates isNavViewOpened; other drawers in the
                    // same layout leave the flag alone.
                    if (view.getId() == idNavigationView) {
                        isNavViewOpened = false;
                    }
                }

                @Override
                public void onDrawerOpened(View view) {
                    super.onDrawerOpened(view);
                    invalidateOptionsMenu();
                    if (view.getId() == idNavigationView) {
                        isNavViewOpened = true;
                    }
                }
            };
            mDrawerLayout.setDrawerListener(mDrawerToggle);
            // The action bar's menu button toggles the drawer and flips the flag at once, ahead of
            // the open or close callback.
            actionBar.setOnClickMenuListener(view -> {
                if (isNavViewOpened) {
                    isNavViewOpened = false;
                    mDrawerLayout.closeDrawer(navigationView);
                } else {
                    isNavViewOpened = true;
                    mDrawerLayout.openDrawer(navigationView);
                }
            });

            if (shouldShowMenu()) {
                // Menu is accessible
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, navigationView);
                actionBar.displayMenu(true);
            } else {
                // Menu is locked
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, navigationView);
                actionBar.displayMenu(false);
            }

            Application application = TourMLManager.getInstance().getCurrentApplication();
            if (TourMLManager.getInstance().hasMenu(application)) {
                // The factory class comes from the class_menu_factory resource; when it cannot be
                // created the drawer stays without items.
                IMenuFactory menuFactory = (IMenuFactory) ClassUtils.newInstanceFromClassName(getResources().getString(R.string.class_menu_factory));
                if (menuFactory != null) {
                    menuFactory.createMenu(navigationView.getMenu(), mDrawerLayout);
                }
            }
            // Home is shown only when the menu is not shown and menu_hide_home is false, see
            // shouldShowHome.
            actionBar.displayHome(shouldShowHome());
            // DrawerLayout stores a view's lock mode for the edge given by its gravity, so after
            // moving the drawer to the end edge the lock mode is set again.
            if (getResources().getBoolean(R.bool.menu_on_right)) {
                DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) navigationView.getLayoutParams();
                params.gravity = Gravity.END;
                navigationView.setLayoutParams(params);
                mDrawerLayout.setDrawerLockMode(shouldShowMenu() ? DrawerLayout.LOCK_MODE_UNLOCKED
                        : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, navigationView);
            }
        }
    }

    private void checkBubbles() {
        BubbleManager.instance.display(this, bubbleContainer);
    }

    /**
     * Shows the back button only if this activity is not the root of its task
     */
    protected void updateBackButtonVisibility() {
        // The root activity of the task has nothing to go back to, so the back button is hidden
        // there.
        if (isTaskRoot()) {
            actionBar.displayBack(false);
        } else {
            actionBar.displayBack(true);
        }
    }

    private boolean shouldShowHome() {
        return !getResources().getBoolean(R.bool.menu_hide_home) && !shouldShowMenu();
    }

    /**
     * Method that defines if the menu should be visible or not.
     * Override this method in your own activities in order to lock/unlock the menu.
     *
     * @return true if the menu should be visible, false otherwise
     */
    protected boolean shouldShowMenu() {
        // Either a menu in the TourML application or the menu_display_menu resource is enough to
        // show the menu.
        Application application = TourMLManager.getInstance().getCurrentApplication();
        boolean hasMenu = TourMLManager.getInstance().hasMenu(application);
        boolean hasMenuResource = getResources().getBoolean(R.bool.menu_display_menu);
        return hasMenu || hasMenuResource;
    }

    protected abstract void initActivity(Application application, Bundle savedInstance);

    /**
     * Sets up the score action button (visibility and action)
     */
    protected void setupScoreAction() {
        TourMLManager tourML = TourMLManager.getInstance();
        Tour tour = tourML.getCurrentTour();
        if (tour != null) {
            // The score button is turned on only when the current tour has a score stop; nothing
            // here hides it otherwise. A click opens ScoreActivity for that stop.
            Stop s = ScenarioManager.findScoreStop(tour);
            if (s != null) {
                actionBar.displayScore(true);
                actionBar.setOnScoreListener( (View v) -> {
                    ScoreActivity.startActivity(NavigationViewActivity.this, s.getId());
                });
            }
        }
    }

    protected boolean shouldLockScreenToPortrait() {
        // Only activities without a fixed orientation can be locked
        try {
            // Activities declared with a fixed orientation are never locked; only USER, FULL_USER
            // and UNSPECIFIED pass. If the activity info cannot be found, the check falls through
            // to the resource flags.
            ActivityInfo info = getPackageManager().getActivityInfo(this.getIntent().getComponent(), 0);
            int currentOrientation = info.screenOrientation;
            if (ActivityInfo.SCREEN_ORIENTATION_USER != currentOrientation
                    && ActivityInfo.SCREEN_ORIENTATION_FULL_USER != currentOrientation
                    && ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED != currentOrientation) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Locks only when lock_portrait_on_phone is set and the device is not flagged as a tablet.
        return getResources().getBoolean(R.bool.lock_portrait_on_phone)
                && !getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Removes the menu
     */
    public void removeMenu() {
        // Only locks the drawer closed; when initNavigationView found no drawer, nothing happens.
        if (mDrawerLayout == null) {
            return;
        }
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, navigationView);
    }

    /**
     * Returns the navigationView
     *
     * @return the navigationView
     */
    public NavigationView getNavigationView() {
        return navigationView;
    }

    /**
     * Returns the drawerLayout
     *
     * @return the drawerLayout
     */
    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    /**
     * Register a new bubble receiver
     */
    private void registerBubbleReceiver() {
        // An earlier receiver is removed first, so a repeated onResume never leaves two receivers
        // registered.
        if (bubbleReceiver != null) {
            unregisterBubbleReceiver();
        }
        bubbleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkBubbles();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(bubbleReceiver,
                new IntentFilter(BubbleManager.ACTION_UPDATE));
    }

    /**
     * Unregister the bubble receiver
     */
    private void unregisterBubbleReceiver() {
        if (bubbleReceiver == null) {
            return;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bubbleReceiver);
        // Clearing the field makes later calls, such as a second onPause, return early.
        bubbleReceiver = null;
    }

    @Override
    public IBrateriaActionBar getBrateriaActionBar() {
        return actionBar;
    }

    @Override
    public void onBackPressed() {
        // In visioguide mode, back is ignored at the task root, so the app cannot be left this
        // way.
        if(VisioguideManager.isVisioguide(this) && isTaskRoot()) {
            return;
        }
        super.onBackPressed();
    }
}
