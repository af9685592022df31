package com.aldenor.orpheodroidui.menu;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.stop.IStopActivity;
import com.aldenor.orpheodroidui.stop.StopFragment;

/**
 * The in-tour screen as its tab fragments see it.
 */
public interface IMenuActivity extends IStopActivity {

    /**
     * @return true when this fragment is the tab shown
     */
    boolean isCurrentFragment(StopFragment fragment);

    /**
     * isIntro marks the tour's introduction stop; isTriggered marks a stop opened from a trigger
     * rather than by a tap.
     */
    void openStop(Tour tour, Stop stop, boolean isIntro, boolean isTriggered);
}
