/*
 * Pager adapter that keeps one stop fragment per tab stop, built once by the tab factory in the
 * constructor. It serves pages and the page count from that list.
 */
package com.aldenor.orpheodroidui.menu;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.menu.tab.MenuTabFactory;
import com.aldenor.orpheodroidui.stop.StopFragment;

import java.util.List;

public class MenuPagerAdapter extends FragmentPagerAdapter {

    private final List<StopFragment> fragments;
    public final List<Stop> tabStops;

    MenuPagerAdapter(FragmentManager fm, Activity activity, List<Stop> tabs) {
        super(fm);
        this.tabStops = tabs;
        this.fragments = MenuTabFactory.getTabsFragment(activity, tabStops);
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    @Override
    public int getCount() {
        // The count comes from the fragment list, so after dispose it is zero.
        return this.fragments.size();
    }

    @Override
    public float getPageWidth(int position) {
        return super.getPageWidth(position);
    }

    public List<StopFragment> getFragments() {
        return this.fragments;
    }

    public Stop getTabStop(int index) {
        // An index past the end gives null instead of throwing; a negative index still reaches
        // List.get.
        if (index >= tabStops.size()) {
            return null;
        }
        return this.tabStops.get(index);
    }

    public void dispose() {
        this.fragments.clear();
    }
}
