/*
 * Shows the bag screen for one stop. Callers open it through startActivity with a stop id, which
 * travels as an intent extra. Each onResume looks that stop up again in the current tour, titles
 * the action bar with it and hands tour and stop to a BagView that fills the lists.
 */
package com.aldenor.orpheodroidui.scenarios.bag;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.AnalyticsManager;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;

public class BagActivity extends NavigationViewActivity {

    private static final String EXTRA_STOP_ID = "STOP_ID";

    private BagView bagView;

    /**
     * The stop id put here is read back in refresh on every resume, so it is the only input that
     * tells the screen which stop to show.
     */
    public static void startActivity(Context context, String stopId) {
        Intent intent = new Intent(context, BagActivity.class);
        intent.putExtra(EXTRA_STOP_ID, stopId);
        context.startActivity(intent);
    }

    @Override
    protected void initActivity(Application application, Bundle savedInstanceState) {
        bagView = new BagView(this);
        setContentView(bagView);

        actionBar.displayBack(true);

        setupScoreAction();

    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsManager.sendScreenView(this, getResources().getString(R.string.analytics_screen_bag), this.getClass().getSimpleName());

        // Refreshing on each resume rather than once in initActivity re-reads the stored bag
        // lists, so the rows match the bag contents as they are when the screen comes back.
        refresh();
    }

    private void refresh() {
        Tour tour = TourMLManager.getInstance().getCurrentTour();
        Stop stop = TourMLManager.getInstance().getStopById(tour, getIntent().getStringExtra(EXTRA_STOP_ID));
        getBrateriaActionBar().setTitle(stop.getTitle());

        bagView.setStop(tour, stop);
    }
}
