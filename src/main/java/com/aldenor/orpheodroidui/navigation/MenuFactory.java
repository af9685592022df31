/*
 * Fills the navigation drawer's Menu from the menu blocks of the current TourML application, only
 * when that application declares a menu. createMenu prepares shared state (a file persistence and
 * an optional bold-font span) that createMenuItem later uses for each block kept by
 * shouldAddBlock. Each item gets a translated title, colour spans from block properties, an
 * optional tinted icon loaded asynchronously, and a click listener. The listener forwards the
 * block to a lazily created block strategy and closes the drawers.
 */
package com.aldenor.orpheodroidui.navigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Block;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.block.BlockStrategy;
import com.aldenor.orpheodroidui.block.IBlockStrategy;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidutils.ClassUtils;
import com.aldenor.orpheodroidutils.ui.CustomTypefaceSpan;
import com.aldenor.orpheodroidutils.ui.FontUtils;

import java.util.List;

/**
 * Menu factory class used to customize the Brateria Droid navigation menu.
 *
 * It is also possible to create your own MenuFactory by:
 *  1. Creating your own MenuFactory implementing {@link IMenuFactory}
 *  2. Referencing this class in strings.xml using the key class_menu_factory
 */
public class MenuFactory implements IMenuFactory {

    /**
     * Assigned in createMenu; createMenuItem passes it to the icon loader, so items should be
     * built through createMenu.
     */
    protected IDataPersistence dataPersistence;
    /**
     * Bold typeface span applied to every title; stays null when no bold font is configured or the
     * asset fails to load, and titles then use the default face.
     */
    protected CustomTypefaceSpan customTypefaceSpan;

    /**
     * Cached on first click by getBlockStrategy, so every item shares one instance.
     */
    protected IBlockStrategy blockStrategy;

    @Override
    public void createMenu(Menu menu, DrawerLayout drawerLayout) {
        Application application = TourMLManager.getInstance().getCurrentApplication();

        if (TourMLManager.getInstance().hasMenu(application)) {
            dataPersistence = new DataFilesPersistence(drawerLayout.getContext());

            String boldFont = FontUtils.getBoldFontName(drawerLayout.getContext());
            if (!TextUtils.isEmpty(boldFont)) {
                try {
                    // The font name is resolved under the assets "fonts/" folder; any exception
                    // here only logs a warning and leaves customTypefaceSpan null.
                    Typeface tf = Typeface.createFromAsset(drawerLayout.getContext().getAssets(), "fonts/" + boldFont);
                    customTypefaceSpan = new CustomTypefaceSpan("", tf);
                } catch (Exception e) {
                    Log.w("MenuFactory", "No font 'fonts/" + boldFont + "' found in project assets");
                }
            }

            for (Block block : getBlocks()) {
                if (shouldAddBlock(block, application, drawerLayout.getContext())) {
                    createMenuItem(menu, block, drawerLayout);
                }
            }
        }
    }

    /**
     * Decides visibility per block from its "action" property. In visioguide mode a
     * PURCHASE_RESTORE block is hidden. Any action other than TOURS, including none, is shown. A
     * TOURS block is shown only if at least one of its tour_ref ids resolves to a visible tour in
     * the current language; an empty list hides it.
     */
    protected boolean shouldAddBlock(Block block, Application application, Context context){
        String lang = ((BrateriaApplication) context.getApplicationContext()).getLanguage().getLang();
        String action = TourMLManager.getInstance().getProperty(block, "action");
        if(VisioguideManager.isVisioguide(context) && action != null && action.equalsIgnoreCase("PURCHASE_RESTORE")){
             return false;
        }
        if (action == null || !action.equalsIgnoreCase("TOURS")) {
            return true;
        } else {
            List<String> tourRefIds = TourMLManager.getInstance().getProperties(block, "tour_ref");
            for (String id : tourRefIds) {
                // Tour refs are keyed per language by suffix; for example id "museum" with lang
                // "fr" is looked up as "museum-fr".
                TourRef tourRef = TourMLManager.getInstance().getTourRef(application, id + "-" + lang);
                if (tourRef != null) {
                    if (TourMLManager.getInstance().isTourVisible(tourRef)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected MenuItem createMenuItem(Menu menu, final Block block, DrawerLayout drawerLayout) {
        Context context = drawerLayout.getContext();

        // Falls back to an empty title when the block has no translation key or the key has no
        // translation.
        String title = "";
        String lang_key = TourMLManager.getInstance().getProperty(block, "translation_key");
        if (lang_key != null) {
            String lang = TranslationManager.getInstance().getTranslationForDefaultLocale(context, lang_key);
            if(lang != null){
                title = lang;
            }
        }

        SpannableStringBuilder spannableTitle = new SpannableStringBuilder(title);
        if (customTypefaceSpan != null) {
            spannableTitle.setSpan(customTypefaceSpan, 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        final MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, spannableTitle);
        item.setTitle(spannableTitle);

        item.setOnMenuItemClickListener(menuItem -> {
            getBlockStrategy(context).onBlockClick(context, block);
            drawerLayout.closeDrawers();
            // Returning false leaves the click unconsumed, so the menu's default handling still
            // runs after the strategy and the drawer close.
            return false;
        });

        // Fetch colors
        // Menu text
        Integer color_text = TourMLManager.getInstance().getIntProperty(block, "color_text");
        // Block colour properties are optional; text falls back to the menu_text colour resource
        // and background to transparent.
        if (color_text == null){
            color_text = ContextCompat.getColor(context, R.color.menu_text);
        }
        // Menu background
        Integer color_bg = TourMLManager.getInstance().getIntProperty(block, "color_bg");
        if (color_bg == null){
            color_bg = Color.TRANSPARENT;
        }

        spannableTitle.setSpan(new BackgroundColorSpan(color_bg), 0, spannableTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableTitle.setSpan(new ForegroundColorSpan(color_text), 0, spannableTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        if (block.getAssetRefList() != null) {
            Application app = TourMLManager.getInstance().getCurrentApplication();
            Asset icon = TourMLManager.getInstance().getAsset(app, block, "image");
            if (icon != null) {
                // A final copy of the text colour for the lambda, since color_text is reassigned
                // above and cannot be captured directly.
                final Integer textColor = color_text;
                AssetPresenter.INSTANCE.loadBitmap(dataPersistence, context, icon, bitmap -> {
                    if (bitmap == null) {
                        return;
                    }
                    Drawable icon1 = new BitmapDrawable(context.getResources(), bitmap);
                    // SRC_ATOP keeps the bitmap's alpha but paints it in the text colour, so the
                    // icon matches its title; a null bitmap leaves the item without an icon.
                    icon1.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
                    item.setIcon(icon1);
                });
            }
        }
        return item;
    }

    /**
     * Reads the menu chain from the current application; callers check hasMenu first, as
     * createMenu does.
     */
    protected List<Block> getBlocks() {
        return TourMLManager.getInstance().getCurrentApplication().getApplicationMetadata().getMenu().getBlocks();
    }

    /**
     * Instantiates the class named by the class_block_strategy string resource; when that yields
     * null, the default BlockStrategy is used.
     */
    private IBlockStrategy getBlockStrategy(Context context){
        if (blockStrategy == null) {
            blockStrategy = (IBlockStrategy) ClassUtils.newInstanceFromClassName(context.getResources().getString(R.string.class_block_strategy));
            if (blockStrategy == null) {
                blockStrategy = new BlockStrategy();
            }
        }
        return blockStrategy;
    }
}
