package com.aldenor.orpheodroidui.scenarios.bag;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.AnalyticsManager;
import com.aldenor.orpheodroidui.stop.StopFragment;

/**
 * Bag screen hosted as a stop fragment (view "poi bag" or tab "bag"). It shows the same BagView as
 * BagActivity.
 */
public class BagMenuFragment extends StopFragment {

    public static final String TYPE = "bag";

    private BagView bagView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new BagView each time the view is created; refresh needs onCreateView to have run.
        bagView = new BagView(inflater.getContext());
        return bagView;
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsManager.sendScreenView(getContext(), getResources().getString(R.string.analytics_screen_bag), this.getClass().getSimpleName());

        // Items collected on other screens appear when the tab comes back.
        refresh();
    }

    @Override
    public void refresh() {
        Log.d(this.getClass().getSimpleName(), "refresh()");
        updateActionBar();

        // mTour and mStop come from StopFragment; the view gets them again on every refresh.
        bagView.setStop(mTour, mStop);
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
        // Any orientation the device's rotation setting allows.
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }
}
