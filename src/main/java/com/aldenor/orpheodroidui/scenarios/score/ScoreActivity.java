/*
 * Hosts a ScoreView for one stop as a standalone activity. createIntent picks the activity class
 * and passes the stop id and a stack flag. initActivity resolves the stop in the current tour,
 * builds the view, sets title, back and restart buttons, and locks phones to portrait. Each
 * onResume reports the screen to analytics and refreshes the view.
 */
package com.aldenor.orpheodroidui.scenarios.score;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.AnalyticsManager;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidutils.ClassUtils;

public class ScoreActivity extends NavigationViewActivity {

    protected static final String EXTRA_STOP_ID = "STOP_ID";

    protected ScoreView scoreView;

    public static Intent createIntent(Context context, String stopId) {
        // The activity class is named by a string resource, so another class can be opened in its
        // place; when the name resolves to no class, ScoreActivity itself is used.
        Class activityClass = ClassUtils.getClassFromClassName(context.getResources().getString(R.string.intent_score_activity));

        if (activityClass == null)
            activityClass = ScoreActivity.class;

        Intent intent = new Intent(context, activityClass);
        intent.putExtra(EXTRA_STOP_ID, stopId);

        // score is stacked
        intent.putExtra("stack", true);

        return intent;
    }

    public static void startActivity(Context context, String stopId) {
        context.startActivity(createIntent(context, stopId));
    }

    @Override
    protected void initActivity(Application application, Bundle savedInstanceState) {
        Tour tour = TourMLManager.getInstance().getCurrentTour();
        Stop stop = TourMLManager.getInstance().getStopById(tour, getIntent().getStringExtra(EXTRA_STOP_ID));

        scoreView = new ScoreView(this, tour, stop);
        setContentView(scoreView);
        getBrateriaActionBar().setTitle(stop.getTitle());

        getBrateriaActionBar().displayBack(true);

        // Restart is offered only when both conditions hold, and tapping it goes through
        // ScenarioManager's confirmation before the tour restarts; in every other case the button
        // is hidden.
        if (ScenarioManager.hasChaining(tour) && ScenarioManager.isTourStarted(this, tour.getId())) {
            actionBar.setOnRestartListener(v -> ScenarioManager.confirmRestartTour(this, tour));
            actionBar.displayRestart(true);
        } else {
            actionBar.displayRestart(false);
        }

        // Phones are held in user portrait, while tablets keep the orientation the activity
        // already had.
        if (!getResources().getBoolean(R.bool.isTablet))
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsManager.sendScreenView(this, getResources().getString(R.string.analytics_screen_score), this.getClass().getSimpleName());

        refresh();
    }

    /**
     * ScoreView already populates itself in its constructor, so the first resume fills the view a
     * second time.
     */
    protected void refresh() {
        scoreView.refresh();
    }
}
