package com.aldenor.orpheodroidui.stop;

import com.aldenor.orpheodroidui.navigation.IBrateriaActionBar;

/**
 * The activity hosting a stop fragment, as the fragment sees it: the action bar it titles.
 */
public interface IStopActivity {

    IBrateriaActionBar getBrateriaActionBar();
}
