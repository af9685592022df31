/*
 * Turns a tour-model Block into UI behaviour. updateImageFromBlock loads the block's "image" asset
 * into a view, and onBlockClick acts on the block's "action" property. That property opens a
 * screen whose class comes from a string resource, opens the QR code screen, or starts a tour.
 * Both methods read the current Application from the TourMLManager singleton. For the TOURS
 * action, tour refs are filtered by the app language and visibility before choosing between a tour
 * list and a single tour.
 */
package com.aldenor.orpheodroidui.block;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Block;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.ActivityUtils;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidui.tours.qrcode.TourQRCodeActivity;
import com.aldenor.orpheodroidutils.ClassUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class BlockStrategy.
 * This class can be used to customize the displayed block model in the app.
 */
public class BlockStrategy implements IBlockStrategy {
    /**
     * One presenter per strategy, used only to start the single-tour case.
     */
    private final TourPresenter tourPresenter = new TourPresenter();

    /**
     * Display the image of a block.
     * If you only want to display a drawable instead of the provided block image, return false.
     *
     * @param context The context
     * @param block   The block
     * @param imageView   The view to display the asset into asset.
     * @return true if the block image is displayed, false if you have to display something else.
     */
    public boolean updateImageFromBlock(final Context context, final Block block, final ImageView imageView) {
        // A block without asset references returns false, so the caller shows its own drawable
        // instead.
        if (block.getAssetRefList() == null) {
            return false;
        }

        final Application application = TourMLManager.getInstance().getCurrentApplication();
        // Only the asset stored under the "image" key is used. If it is missing, the method also
        // returns false.
        final Asset asset = TourMLManager.getInstance().getAsset(application, block, "image");
        if (asset == null) {
            return false;
        }

        final DataFilesPersistence dataFilesPersistence = new DataFilesPersistence(context);
        // Returns true once loading is handed to the presenter, whether or not the bitmap has
        // arrived yet.
        AssetPresenter.INSTANCE.loadBitmapInto(context, dataFilesPersistence, asset, imageView);
        return true;
    }


    /**
     * Called when a block is clicked.
     * Performs the block's "action" property: opens the languages, favorites, tour QR code,
     * home or tours screen, or starts the single visible tour.
     */
    @Override
    public void onBlockClick(final Context context, final Block block) {

        // A missing action becomes "NONE", which matches no branch below, so the click does
        // nothing.
        String action = TourMLManager.getInstance().getProperty(block, "action");
        if (action == null) {
            action = "NONE";
        }
        final Application application = TourMLManager.getInstance().getCurrentApplication();
        // Assumes the application context is an BrateriaApplication; tour refs are keyed as
        // "<key>-<lang>".
        final String language = ((BrateriaApplication) context.getApplicationContext()).getLanguage().getLang();

        if (action.equals("LANGUAGES")) {
            // The target class name comes from resources; if it cannot be resolved, the click is
            // silently ignored.
            final Class<?> languagesClass = ClassUtils.getClassFromClassName(context.getResources().getString(R.string.intent_languages_click));
            if (languagesClass != null) {
                final Intent intentPrintList = new Intent(context, languagesClass);
                intentPrintList.putExtra("languages_force_display", true);
                // The cast requires the click context to be an Activity; the task is cleared
                // before the new screen starts.
                ActivityUtils.startActivityClearTask((Activity) context, intentPrintList);
            }
        } else if (action.equals("FAVORITES")) {
            final Class<?> favoritesClass = ClassUtils.getClassFromClassName(context.getResources().getString(R.string.intent_favorites));
            if (favoritesClass != null) {
                final Intent intentPrintList = new Intent(context, favoritesClass);
                context.startActivity(intentPrintList);
            }
        } else if (action.equals("TOUR_QRCODE")) {
            final Intent intent = new Intent(context, TourQRCodeActivity.class);
            context.startActivity(intent);
        } else if (action.equals("HOME")) {


            final Class<?> homeClass = ClassUtils.getClassFromClassName(context.getResources().getString(R.string.intent_home_click));
            if (homeClass != null) {

                final Intent intentPrintList = new Intent(context, homeClass);
                ActivityUtils.startActivityClearTask((Activity) context, intentPrintList);
            }
        } else if (action.equals("TOURS")) {


            // A block can list several tour keys under repeated "tour_ref" properties.
            final List<String> tourRefKeyList = TourMLManager.getInstance().getProperties(block, "tour_ref");
            final List<String> toursVisible = new ArrayList<String>();
            for (final String tourRefKey : tourRefKeyList) {

                // Refs are looked up as key plus language. For keys ["a","b"] and language "en",
                // it checks "a-en" and "b-en" and keeps each one that exists, has lang "en" and is
                // visible.
                final TourRef tourRef = TourMLManager.getInstance().getTourRef(application, tourRefKey + "-" + language);
                if (tourRef != null && tourRef.getLang().equals(language) && TourMLManager.getInstance().isTourVisible(tourRef)) {
                    // The bare key is stored, and the language suffix is added again wherever a
                    // ref is needed.
                    toursVisible.add(tourRefKey);
                }
            }

            // The pause broadcast is sent before the count is checked, so it goes out even when no
            // tour is visible.
            final Intent broadcast = new Intent("BROADCAST_ACTION_STOP");
            broadcast.putExtra("BROADCAST_ACTION_STOP_PAUSE", true);
            context.sendBroadcast(broadcast);

            // With two or more visible tours the list screen gets their keys, with exactly one the
            // tour starts, and with none nothing else happens.
            if (toursVisible.size() > 1) {
                final Class<?> toursClass = ClassUtils.getClassFromClassName(context.getResources().getString(R.string.intent_tours));
                if (toursClass != null) {
                    final Intent intent = new Intent(context, toursClass);
                    intent.putExtra("tours", toursVisible.toArray(new String[toursVisible.size()]));
                    context.startActivity(intent);
                }
            } else if (toursVisible.size() == 1) {

                final TourRef tourRef = TourMLManager.getInstance().getTourRef(application, toursVisible.get(0) + "-" + language);

                if (tourRef != null) {
                    // The tour skips its detail screen only when the block asks for this and the
                    // tour does not require its details.
                    if (!TourMLManager.getInstance().isProperty(tourRef, "tour_display_tour_details") &&
                            TourMLManager.getInstance().isProperty(block, "open_tour_directly")) {
                        tourPresenter.startTourDirectly(context, tourRef);
                    } else {
                        tourPresenter.startTourActivity(context, toursVisible.get(0) + "-" + language);
                    }
                }
            }

        }
    }
}
