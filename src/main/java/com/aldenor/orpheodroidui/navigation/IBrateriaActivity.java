package com.aldenor.orpheodroidui.navigation;

/**
 * A screen that carries the app's action bar.
 */
public interface IBrateriaActivity {

    /**
     * The bar of this screen, used to set its title and buttons.
     */
    IBrateriaActionBar getBrateriaActionBar();
}
