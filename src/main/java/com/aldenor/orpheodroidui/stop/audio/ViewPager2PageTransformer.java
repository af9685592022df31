/*
 * Forwards ViewPager2's page-transform callback to a PageTransformerController chosen by name,
 * passing each page and its position straight through; the ViewPager class below delegates the
 * same way.
 */
package com.aldenor.orpheodroidui.stop.audio;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Implementation d'un google ViewPager2.PageTransformer pour gérer les différentes animations des pages.
 */
public class ViewPager2PageTransformer implements ViewPager2.PageTransformer {

    private final PageTransformerController controller;

    public ViewPager2PageTransformer(String name) {
        controller = new PageTransformerController(name);
    }

    @Override
    public void transformPage(@NonNull View page, float position) {
        controller.transformPage(page, position);
    }
}
