/*
 * Timeline tab that lists the tour's visited stops as BagItemView rows inside a scroll view. Each
 * refresh, including the one on every resume, clears the list and rebuilds it from
 * ScenarioManager's visited ids for mTour. mTour must therefore be set before the fragment
 * resumes. Tapping a row opens that stop through BagItemView.
 */
package com.aldenor.orpheodroidui.scenarios.timeline;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.scenarios.bag.BagItemView;
import com.aldenor.orpheodroidui.stop.StopFragment;

/**
 * Timeline tab of a scenario: the stops of the tour in the order they were first visited. A tap
 * on one opens it again.
 */
public class TimelineMenuFragment extends StopFragment {

    private LinearLayout list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A ScrollView takes a single direct child, so the rows go into this vertical LinearLayout
        // instead.
        ScrollView scrollView = new ScrollView(inflater.getContext());
        list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list);
        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stops visited on other screens appear when the tab comes back.
        refresh();
    }

    @Override
    public void refresh() {
        Log.d(this.getClass().getSimpleName(), "refresh()");
        updateActionBar();

        // Clearing first keeps the rows from doubling, because refresh runs on every resume.
        list.removeAllViews();
        // Rows follow the order of the ids returned here, one row per id.
        for (String stopId : ScenarioManager.getVisistedStopIds(requireContext(), mTour.getId())) {
            Stop stop = TourMLManager.getInstance().getStopById(mTour, stopId);
            // Ids that match no stop in this tour are skipped instead of giving an empty row.
            if (stop == null)
                continue;

            // Null attributes, because the row is built in code; setStop then supplies its title,
            // image and tap.
            BagItemView itemView = new BagItemView(requireContext(), null);
            itemView.setStop(mTour, stop);
            list.addView(itemView);
        }
    }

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

    @Override
    public int preferredScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }
}
