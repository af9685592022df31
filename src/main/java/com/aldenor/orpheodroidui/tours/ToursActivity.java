/*
 * Shows the tours of the loaded TourML application that match the current language, and opens a
 * tour's details directly when only one tour qualifies. onCreate requests the overlay action bar
 * before the base class runs, then styles it. initActivity sets the layout, creates
 * dataPersistence, sets the title or logo, filters the tours, may redirect, and then calls initUI.
 * initUI sorts the tours and builds the RecyclerView. initListView must assign tourAdapter before
 * updateRecyclerItemSize, because its deferred layout listener reads that adapter.
 */
package com.aldenor.orpheodroidui.tours;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.AnalyticsManager;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ToursActivity extends NavigationViewActivity {

    /**
     * Theme property keys: a flag that makes the action bar transparent and overlay the content,
     * and an optional text colour used only in that mode.
     */
    private static final String THEME_TRANSPARENT_NAVBAR = "theme_tour_transparent_navbar";
    private static final String THEME_TRANSPARENT_NAVBAR_FG_COLOR = "theme_tour_transparent_navbar_txt_color";

    protected RecyclerView recyclerView;

    protected IDataPersistence dataPersistence;
    protected ImageView background;

    protected BaseTourAdapter tourAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag is read before super.onCreate because Android window features have to be
        // requested before any content view is set.
        boolean transparentNavbar = ThemeManager.getInstance().isProperty(THEME_TRANSPARENT_NAVBAR);

        // the action bar overlays the content when the navbar is transparent
        if (transparentNavbar) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }

        super.onCreate(savedInstanceState);

        if (transparentNavbar) {
            actionBar.setTransparentBackground();

            final int primTxtColor = getResources().getColor(R.color.title_text);
            // Uses the theme's nav bar text colour when one is defined, otherwise the title_text
            // colour resource; the result is the fallback for the transparent-specific colour
            // below.
            final int fgColor = ThemeManager.getInstance().getProperty("theme_nav_bar_text_color") != null ? ThemeManager.getInstance().getProperty("theme_nav_bar_text_color") : primTxtColor;

            // We check if a specific color is configured for transparent navbar foreground elements
            final int navBarfgColor = ThemeManager.getInstance().getColor(THEME_TRANSPARENT_NAVBAR_FG_COLOR, fgColor);

            actionBar.setForegroundColor(navBarfgColor);
        }
    }

    @Override
    protected void initActivity(Application application, Bundle savedInstanceState) {
        setContentView(R.layout.tours);

        // Create the data persistence
        dataPersistence = new DataFilesPersistence(this);

        // The navigation drawer is wired before the theme padding is applied, since the padding
        // targets the navigationView it provides.
        initNavigationView(R.id.navigation_view, R.id.drawer_layout);

        // if the navigation bar is transparent, we have to add a padding to the navigation view
        if (ThemeManager.getInstance().isProperty(THEME_TRANSPARENT_NAVBAR)) {
            // With an overlaid transparent action bar, the drawer content would start under the
            // bar, so it is pushed down by exactly the bar height.
            final int navBarHeight = getResources().getDimensionPixelSize(R.dimen.navBarHeight);
            navigationView.setPadding(0, navBarHeight, 0, 0);
        }

        final String applicationId = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "application_id");
        final String[] ouvaServerUriArray = getResources().getStringArray(R.array.default_server_uris);
        boolean isOuvaConfigured = true;

        // The server counts as configured only with a non-empty application_id and at least one
        // default server URI; if either is missing, the scan button is shown in the action bar.
        if (applicationId == null || applicationId.length() == 0 || ouvaServerUriArray.length == 0) {
            isOuvaConfigured = false;
        }

        if (!isOuvaConfigured) {
            actionBar.displayScan(true);
        }

        // A theme logo replaces the text title; the title is cleared so text and image don't both
        // show.
        String actionBarLogo = ThemeManager.getInstance().getAssetUri("theme_actionbar_logo");
        if (!TextUtils.isEmpty(actionBarLogo)) {
            actionBar.setTitle("");
            // try to load the logo
            AssetPresenter.INSTANCE.loadBitmapInto(dataPersistence, actionBarLogo, actionBar.getTitleImageView());
        } else {
            final String titleText = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "title_tours");
            // Display the title text
            actionBar.setTitle(titleText);
        }

        // Get the tours passed as parameter
        final String[] toursParameter;
        // Without a "tours" extra the array is empty, which getToursToDisplay treats as "no
        // restriction".
        if (getIntent() != null && getIntent().hasExtra("tours")) {
            toursParameter = getIntent().getStringArrayExtra("tours");
        } else {
            toursParameter = new String[]{};
        }

        final List<TourRef> tourList = getToursToDisplay(toursParameter);

        // With exactly one tour, the list is skipped when the tours_details_if_only_one flag is
        // set or the tour has at least one asset with usage "image". finish() does not return
        // early, so initUI still builds the list afterwards.
        if (tourList.size() == 1) {

            boolean hasCoverImage = false;

            final List<AssetRef> assetRefList = tourList.get(0).getAssetRefList();
            if (assetRefList != null) {
                // The first asset whose usage is "image" is enough, so the loop stops there.
                for (final AssetRef assetRef : assetRefList) {

                    // If there is a tour image
                    if (assetRef.getUsage().equals("image")) {
                        hasCoverImage = true;
                        break;
                    }
                }
            }

            // The screen is redirected directly
            if (getResources().getBoolean(R.bool.tours_details_if_only_one) || hasCoverImage) {
                startTourDetailsActivity(tourList.get(0));
            }
        }

        initUI(tourList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsManager.sendScreenView(this,
                getResources().getString(R.string.analytics_screen_choose_tour),
                this.getClass().getSimpleName());
    }

    /**
     * Keeps TourML order and applies the checks in turn: the tour language must equal the app
     * language, and the id must not exactly match a tours_skip_tour_ids entry. If parameters are
     * given, the id must contain one of them as a substring. The tour must also not be flagged
     * hidden and must be visible. For example, the parameter "art" keeps both "art_1" and
     * "modern_art".
     */
    protected List<TourRef> getToursToDisplay(final String[] toursParameter) {
        // get the list of tour in the tourML
        final List<TourRef> tourList = new ArrayList<>();
        final List<TourRef> tours = TourMLManager.getInstance().getCurrentApplication().getTourRefList();
        final String[] skipTours = getResources().getStringArray(R.array.tours_skip_tour_ids);

        for (final TourRef tour : tours) {
            if (!tour.getLang().equals(
                    ((BrateriaApplication) getApplicationContext()).getLanguage().getLang())) {
                continue;
            }

            boolean skipTour = false;
            for (final String skipTourId : skipTours) {
                if (skipTourId != null && skipTourId.equals(tour.getId())) {
                    skipTour = true;
                    break;
                }
            }
            if (skipTour) {
                continue;
            }

            if (toursParameter != null && toursParameter.length > 0) {
                boolean foundInParameter = false;
                for (String tp : toursParameter) {
                    if (tp != null && tour.getId().contains(tp)) {
                        foundInParameter = true;
                        break;
                    }
                }

                if (!foundInParameter) {
                    continue;
                }
            }

            // Only the exact string "true" hides a tour; a missing property defaults to "false",
            // and any other value leaves it listed.
            final boolean isTourHideFromList = TourMLManager.getInstance().getProperty(tour, "tour_hide_from_default_list", "false").equals("true");

            if (TourMLManager.getInstance().isTourVisible(tour) && !isTourHideFromList)
                tourList.add(tour);
        }

        return tourList;
    }

    /**
     * The list screen is finished before the details screen starts, so going back does not return
     * to it; visioguide mode is decided here and passed on.
     */
    protected void startTourDetailsActivity(final TourRef tour) {
        // Start the details activity
        finish();
        boolean isVisioguideMode =  VisioguideManager.isVisioguide(ToursActivity.this);

        new TourPresenter().startTourActivity(ToursActivity.this, tour.getId(), false, isVisioguideMode);
    }

    // Provide a method for changing the items size, based on the current size of the screen
    protected void updateRecyclerItemSize() {
        //We have to wait the UI is fully loaded in order to get the correct dimensions
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The listener removes itself on its first callback, so each call to
            // updateRecyclerItemSize resizes the items once, after the view has real dimensions.
            @Override
            public void onGlobalLayout() {
                // first, we remove the listener
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // get the current size of the recyclerview
                int currentSize = Math.max(recyclerView.getWidth(), recyclerView.getHeight());

                // Sizes derive from the larger RecyclerView side. With no items, the item takes
                // the whole side. With one to three items they share it, and the integer-division
                // remainder goes to padding; 1000 px and 3 items give itemSize 333 and
                // minItemPadding 1. With more items, tours_item_size is a percentage, so 40 gives
                // 400 px.
                int itemSize;
                int minItemPadding = 0;
                if (tourAdapter.getItemCount() == 0) itemSize = currentSize;
                else if (tourAdapter.getItemCount() <= 3) {

                    // in that case we have to adjust also the padding so the items fill the whole screen
                    itemSize = (int) (currentSize * (1f / tourAdapter.getItemCount()));
                    minItemPadding = (int) (currentSize - (tourAdapter.getItemCount() * itemSize));

                } else
                    itemSize = (int) (currentSize * (getResources().getInteger(R.integer.tours_item_size) / 100f));


                // The adapter receives both values and applies them to its items.
                tourAdapter.updateItemSize(itemSize, minItemPadding);
            }
        });
    }

    /**
     * Styles the background, then sorts the given list in place; the list passed in is the same
     * object initActivity filtered.
     */
    protected void initUI(final List<TourRef> tours) {
        background = (ImageView) findViewById(R.id.tours_background);

        final Integer toursBgColor = ThemeManager.getInstance().getProperty("theme_tour_bg_color");
        // set the background color if we have one
        if (toursBgColor != null)
            background.setBackgroundColor(toursBgColor);


        // if a background image is configured and the asset exists we set it on the background
        if (ThemeManager.getInstance().getAssetUri("theme_tour_bg_image") != null) {

            // get the source from the file system or the source database
            dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_tour_bg_image"), new PersistenceHandler() {
                // If the source is null or its file can't be decoded into a bitmap, only the
                // background colour, if any, remains.
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    if (source != null) {
                        final Bitmap bitmapBackground = ImageFactory.createBitmapFromFilePath(ToursActivity.this, source.getFilePath());
                        // set the background image
                        if (bitmapBackground != null) {
                            background.setImageBitmap(bitmapBackground);
                        }
                    }
                }
            });
        }

        // Sort the list of tours by default using the tour index
        Collections.sort(tours, (obj1, obj2) -> {
            // This will compare tour index
            String tourIndex1 = TourMLManager.getInstance().getProperty(obj1, "tour_index", "-1");
            // Tours without tour_index get "-1". When the other indexes are non-negative, such
            // tours sort first.
            String tourIndex2 = TourMLManager.getInstance().getProperty(obj2, "tour_index", "-1");

            if (tourIndex1.equals(tourIndex2)) return 0;
            // Indexes are compared as integers, so "2" sorts before "10", unlike plain string
            // order.
            if (Integer.parseInt(tourIndex1) > Integer.parseInt(tourIndex2))
                return 1;
            else
                return -1;
        });

        initListView(tours);
    }

    protected void initListView(List<TourRef> tours) {

        // The values 0 and 1 match LinearLayoutManager's HORIZONTAL and VERTICAL constants, so
        // landscape scrolls sideways; the adapter gets the same value.
        int orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 1;

        tourAdapter = new TourAdapter(tours, orientation);

        recyclerView = (RecyclerView) findViewById(R.id.tours_recycler_view);

        // Using this means that the layout size of the RV will not change
        recyclerView.setHasFixedSize(true);

        // Horizontal list in landscape, vertical list otherwise
        RecyclerView.LayoutManager layoutManagerHorizontal = new LinearLayoutManager(this, orientation, false);

        // Set the layout manager
        recyclerView.setLayoutManager(layoutManagerHorizontal);

        // The adapter is attached here, and updateRecyclerItemSize later reads this same
        // tourAdapter field.
        recyclerView.setAdapter(tourAdapter);


        // let the items scroll under the inset padding
        recyclerView.setClipToPadding(false);

        // The bottom padding tracks the system bar inset, so the last item can scroll clear of the
        // navigation bar. The other paddings are kept, and the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Apply the insets padding
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), insets.bottom);
            return windowInsets;
        });

        // Called last because its layout listener needs both recyclerView and tourAdapter
        // assigned.
        updateRecyclerItemSize();
    }

}
