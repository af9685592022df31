package com.aldenor.orpheodroidui.navigation;

import android.view.Menu;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Fills the navigation drawer's menu; the class used is named by R.string.class_menu_factory.
 */
public interface IMenuFactory {

    /**
     * Adds the items to menu; drawerLayout is the drawer that shows it.
     */
    void createMenu(Menu menu, DrawerLayout drawerLayout);
}
