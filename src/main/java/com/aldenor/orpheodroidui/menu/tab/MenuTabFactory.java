package com.aldenor.orpheodroidui.menu.tab;

import android.app.Activity;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.StopFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab stops without a fragment are dropped, so the returned list can be shorter than the list of
 * tab stops.
 */
public class MenuTabFactory {

    /**
     * One fragment per tab stop, in order; a tab stop that yields no fragment is left out.
     */
    public static List<StopFragment> getTabsFragment(Activity activity, List<Stop> tabStops) {
        List<StopFragment> fragments = new ArrayList<>();
        for (Stop tabStop : tabStops) {
            StopFragment fragment = StopFactory.menuFragment(activity, tabStop);
            if (fragment != null) {
                fragments.add(fragment);
            }
        }
        return fragments;
    }
}
