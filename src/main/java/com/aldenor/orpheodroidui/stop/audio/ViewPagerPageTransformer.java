/*
 * Passes each ViewPager page and its scroll position to a PageTransformerController built from the
 * given name, mirroring the ViewPager2 adapter.
 */
package com.aldenor.orpheodroidui.stop.audio;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class ViewPagerPageTransformer implements ViewPager.PageTransformer {

    private final PageTransformerController controller;

    public ViewPagerPageTransformer(String name) {
        controller = new PageTransformerController(name);
    }

    @Override
    public void transformPage(@NonNull View page, float position) {
        controller.transformPage(page, position);
    }

}
