/*
 * Builds the tour screen in initActivity: it takes the current tour from TourMLManager and
 * finishes at once if there is none. It then picks the tab stops and records on the shared
 * TourMLManager whether any of them is a score tab. Next it wires a pager adapter, one MenuTabView
 * per page and a page listener, and all three meet in selectTab. selectTab and the adapter's
 * setPrimaryItem both set currentFragment, which is what isCurrentFragment checks. The
 * trigger-popup receiver and the TriggeringService binding are set up at the end of initActivity
 * and released in onDestroy, which also clears every fragment the adapter holds.
 */
package com.aldenor.orpheodroidui.menu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.tab.MenuTabView;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidui.stop.StopLauncher;
import com.aldenor.orpheodroidui.triggering.TriggerPopupActivity;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen of the current tour: one tab per tab stop of the tour (a stop with a "tab_type"
 * property), its fragment built by StopFactory.menuFragment and shown in a pager over a tab bar.
 * It hands the tour to the triggering service, opens the stops that the trigger popup asks for,
 * and opens the tour's intro stop (tour_poi_introduction_keycode) once per run of the app.
 */
public class MenuActivity extends NavigationViewActivity implements IMenuActivity, ServiceConnection {

    /**
     * The tour is fixed when initActivity runs. onNewIntent compares its id with the current
     * tour's id to decide between staying and restarting.
     */
    private Tour tour;
    private ViewPager viewPager;
    private MenuPagerAdapter pagerAdapter;
    private final List<MenuTabView> tabViews = new ArrayList<>();
    private StopFragment currentFragment;
    /**
     * It starts at -1 so that the first selectTab call always runs its resume step. For example,
     * page 0 at setup gives 0 != -1, so fragment 0 is resumed.
     */
    private int currentPosition = -1;
    private TriggeringService.TriggeringBinder triggeringBinder;
    /**
     * This holds what bindService returned, so onDestroy unbinds only a binding that was made.
     */
    private boolean serviceBound = false;

    /**
     * Only a RESULT_OK broadcast opens a stop. The stop id is looked up in this screen's tour, an
     * unknown id is ignored, and the stop opens as triggered, not as an intro.
     */
    private final BroadcastReceiver triggerPopupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(TriggerPopupActivity.EXTRA_RESULT, Activity.RESULT_CANCELED) != Activity.RESULT_OK) {
                return;
            }
            Stop stop = TourMLManager.getInstance().getStopById(tour, intent.getStringExtra(TriggerPopupActivity.EXTRA_STOP_ID));
            if (stop != null) {
                openStop(tour, stop, false, true);
            }
        }
    };

    @Override
    protected void initActivity(Application application, Bundle savedInstanceState) {
        setContentView(R.layout.menu);
        initNavigationView(R.id.navigation_view, R.id.drawer_layout);

        tour = TourMLManager.getInstance().getCurrentTour();
        // Returning here leaves pagerAdapter null and registers nothing, which is why onDestroy
        // checks pagerAdapter for null.
        if (tour == null) {
            finish();
            return;
        }

        List<Stop> tabStops = new ArrayList<>();
        // A tour without a stop list gives no tab stops.
        if (tour.getStopList() != null) {
            for (Stop stop : tour.getStopList()) {
                if (TourMLManager.getInstance().getProperty(stop, "tab_type") != null) {
                    tabStops.add(stop);
                }
            }
        }
        // The flag lives on the TourMLManager singleton, so it is reset first. Otherwise a
        // previous tour's value would remain. Any tab whose tab_type is "score", in any case, sets
        // it.
        TourMLManager.getInstance().currentTourHasScoreTab = false;
        for (Stop tabStop : tabStops) {
            if ("score".equalsIgnoreCase(TourMLManager.getInstance().getProperty(tabStop, "tab_type"))) {
                TourMLManager.getInstance().currentTourHasScoreTab = true;
            }
        }
        if (!TourMLManager.getInstance().currentTourHasScoreTab) {
            setupScoreAction();
        }

        viewPager = findViewById(R.id.menu_viewpager);
        // Overriding setPrimaryItem keeps currentFragment on the pager's own primary page,
        // including when selectTab found its fragment not yet added.
        pagerAdapter = new MenuPagerAdapter(getSupportFragmentManager(), this, tabStops) {
            @Override
            public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                super.setPrimaryItem(container, position, object);
                currentFragment = (StopFragment) object;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        // initTabs reads the adapter's page count and tab stops, so it must run after the adapter
        // is created.
        initTabs();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // The starting page is selected by hand so that it gets its tab highlight and resume
        // without waiting for a page change.
        selectTab(viewPager.getCurrentItem());

        LocalBroadcastManager.getInstance(this).registerReceiver(triggerPopupReceiver,
                new IntentFilter(TriggerPopupActivity.BROADCAST_TRIGGER_POPUP_FINISH));
        // BIND_AUTO_CREATE creates the service if needed. The tour is handed over later, in
        // onServiceConnected.
        serviceBound = bindService(new Intent(this, TriggeringService.class), this, Context.BIND_AUTO_CREATE);

        // With saved state the screen is being recreated, so the intro is offered only on a fresh
        // start.
        if (savedInstanceState == null) {
            openIntroStopIfNeeded();
        }
    }

    private void initTabs() {
        LinearLayout tabLayout = findViewById(R.id.menu_layout_tab);
        tabLayout.setBackgroundColor(ThemeManager.getInstance().getColor("theme_tabs_bg_color", ContextCompat.getColor(this, R.color.tab_bg)));
        int activeColor = ThemeManager.getInstance().getColor("theme_tabs_text_color", Color.WHITE);
        int inactiveColor = ThemeManager.getInstance().getColor("theme_tabs_inactive_color", Color.GRAY);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            Stop tabStop = pagerAdapter.getTabStop(i);
            MenuTabView tabView = new MenuTabView(this);
            // The stop's image asset takes precedence. Only a tab without one falls back to the
            // built-in icon for its tab_type.
            if (tabStop != null && TourMLManager.getInstance().getAsset(tour, tabStop, "image") != null) {
                tabView.setupTabIcon(TourMLManager.getInstance().getAsset(tour, tabStop, "image"), null);
            } else {
                tabView.setupTabIcon(tabIcon(tabStop == null ? null : TourMLManager.getInstance().getProperty(tabStop, "tab_type")));
            }
            tabView.setupTabText(tabStop == null ? null : tabStop.getTitle(), activeColor, inactiveColor);
            final int position = i;
            tabView.setOnClickListener(v -> viewPager.setCurrentItem(position));
            // Width 0 with weight 1 gives every tab an equal share of the bar; with 4 tabs, each
            // gets a quarter.
            tabLayout.addView(tabView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            tabViews.add(tabView);
        }
    }

    /**
     * The match ignores case, so "MAPBOX" gives the map icon. A null or unknown type, such as
     * "score", gives the info icon.
     */
    private static int tabIcon(String tabType) {
        if ("map".equalsIgnoreCase(tabType) || "mapbox".equalsIgnoreCase(tabType)) {
            return R.drawable.tab_map_on;
        } else if ("list".equalsIgnoreCase(tabType) || "grid".equalsIgnoreCase(tabType)) {
            return R.drawable.tab_list_on;
        } else if ("keyboard".equalsIgnoreCase(tabType)) {
            return R.drawable.tab_keyboard_on;
        } else if ("qrcode".equalsIgnoreCase(tabType) || "qrcode_view".equalsIgnoreCase(tabType)) {
            return R.drawable.tab_qrcode_on;
        }
        return R.drawable.tab_info_on;
    }

    /**
     * The highlight is refreshed on every call, but fragments switch only when the position
     * changes. Going from page 0 to page 2 pauses fragment 0, then resumes fragment 2 and lets it
     * set the action bar. A fragment not yet added is not paused or resumed, yet currentPosition
     * still moves.
     */
    private void selectTab(int position) {
        for (int i = 0; i < tabViews.size(); i++) {
            tabViews.get(i).setTabSelected(i == position);
        }
        if (position == currentPosition) {
            return;
        }
        List<StopFragment> fragments = pagerAdapter.getFragments();
        if (currentPosition >= 0 && currentPosition < fragments.size() && fragments.get(currentPosition).isAdded()) {
            fragments.get(currentPosition).pause();
        }
        currentPosition = position;
        if (position < fragments.size() && fragments.get(position).isAdded()) {
            StopFragment fragment = fragments.get(position);
            currentFragment = fragment;
            fragment.resume();
            fragment.updateActionBar();
        }
    }

    /**
     * The keycode property is trimmed and parsed, so " 12 " finds the stop with keycode 12. The
     * stop opens only when adding its id to alreadyPlayedIntroStopIds returns true.
     */
    private void openIntroStopIfNeeded() {
        String introKeycode = TourMLManager.getInstance().getProperty(tour, "tour_poi_introduction_keycode");
        if (introKeycode == null) {
            return;
        }
        try {
            Stop intro = TourMLManager.getInstance().getStopByKeycode(tour, Integer.parseInt(introKeycode.trim()));
            if (intro != null && BrateriaApplication.alreadyPlayedIntroStopIds.add(intro.getId())) {
                StopLauncher.openStop(this, intro, tour, true, false);
            }
        } catch (NumberFormatException e) {
            // no intro stop for a keycode that is not a number
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tour newTour = TourMLManager.getInstance().getCurrentTour();
        // Same tour id: the screen stays and returns to its first tab. Any other case, including
        // no current tour, finishes this screen and starts a new one.
        if (tour != null && newTour != null && tour.getId().equals(newTour.getId())) {
            // Back to the tour's start: its first tab
            viewPager.setCurrentItem(0);
        } else {
            // Another tour: a new screen for it
            finish();
            // The new screen carries the incoming intent's extras.
            startActivity(new Intent(this, MenuActivity.class).putExtras(intent));
        }
    }

    @Override
    protected void onDestroy() {
        // These releases mirror the registrations at the end of initActivity. Each fragment held
        // by the adapter is cleared before the activity goes.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(triggerPopupReceiver);
        if (serviceBound) {
            unbindService(this);
            serviceBound = false;
        }
        if (pagerAdapter != null) {
            for (StopFragment fragment : pagerAdapter.getFragments()) {
                fragment.clear();
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean isCurrentFragment(StopFragment fragment) {
        // The check is by identity, so a null fragment is never current.
        return fragment != null && fragment == currentFragment;
    }

    @Override
    public void openStop(Tour tour, Stop stop, boolean isIntro, boolean isTriggered) {
        StopLauncher.openStop(this, stop, tour, isIntro, isTriggered);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The tour is handed to the service on each connection, which includes a reconnection
        // after a disconnect.
        triggeringBinder = (TriggeringService.TriggeringBinder) service;
        if (triggeringBinder != null) {
            triggeringBinder.resetTour(tour);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the binder is dropped here. serviceBound stays true, so onDestroy still unbinds.
        triggeringBinder = null;
    }
}
