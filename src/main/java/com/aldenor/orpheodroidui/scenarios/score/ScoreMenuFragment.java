/*
 * Shows the score as a stop fragment of type score, building a ScoreView from the tour and stop
 * held by the base fragment. Each resume reports the screen to analytics, then refresh updates the
 * action bar and re-reads every part of the score view.
 */
package com.aldenor.orpheodroidui.scenarios.score;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.AnalyticsManager;
import com.aldenor.orpheodroidui.stop.StopFragment;

public class ScoreMenuFragment extends StopFragment {

    public static final String TYPE = "score";

    private ScoreView scoreView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scoreView = new ScoreView(inflater.getContext(), mTour, mStop);
        return scoreView;
    }

    @Override
    public void onResume() {
        super.onResume();

        /** ANALYTICS : Sending views Start  **/
        AnalyticsManager.sendScreenView(getContext(), getResources().getString(R.string.analytics_screen_score), this.getClass().getSimpleName());
        /** ANALYTICS : Sending views End  **/

        refresh();
    }

    @Override
    public void refresh() {
        Log.d(this.getClass().getSimpleName(), "refresh()");
        updateActionBar();

        scoreView.refresh();
    }

    /**
     * Clearing only logs; the view keeps its content until the next refresh.
     */
    @Override
    public void clear() {
        Log.d(this.getClass().getSimpleName(), "clear()");
    }

    @Override
    public void pause() {
        /* NO OP */
    }

    @Override
    public void resume() {
        /* NO OP */
    }

    /**
     * Lets the user rotate freely, unlike ScoreActivity, which holds phones in portrait.
     */
    @Override
    public int preferredScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }
}
