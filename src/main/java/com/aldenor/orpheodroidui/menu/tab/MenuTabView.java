/*
 * Menu tab view that inflates an icon and a caption. It keeps two tinted copies of the icon, one
 * in the theme's active color and one in its inactive color, plus two text colors, and
 * setTabSelected swaps between them. Icons come either from a drawable id or from asset bitmaps
 * loaded through the asset presenter, and both paths first show the inactive copy. Text colors
 * default to white and gray until setupTabText replaces them.
 */
package com.aldenor.orpheodroidui.menu.tab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidutils.ImageFactory;

public class MenuTabView extends FrameLayout {

    private ImageView imgIcon;
    private BrateriaTextView txtTitle;

    /**
     * Both bitmaps stay null until a setupTabIcon method fills them; setTabSelected keeps the
     * current image while the one it needs is null.
     */
    private Bitmap activeIcon;
    private Bitmap inactiveIcon;

    private int activeTextColor = Color.WHITE;
    private int inactiveTextColor = Color.GRAY;

    public MenuTabView(Context context) {
        super(context);
        init ();
    }

    public MenuTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init ();
    }

    public MenuTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init ();
    }

    /**
     * Shared by all three constructors; inflating with attachToRoot true puts the layout's views
     * inside this FrameLayout, so findViewById on this view finds them.
     */
    private void init() {
        LayoutInflater.from (getContext ()).inflate (R.layout.menu_tab, this, true);
        imgIcon = findViewById (R.id.tabsIcon);
        txtTitle = findViewById (R.id.tabsText);
        txtTitle.setTextSize (FontSize.caption);
    }

    public void setupTabIcon(int drawableId) {
        Bitmap icon = ImageFactory.drawableToBitmap (getContext (), drawableId);
        // If the drawable cannot be turned into a bitmap, both stored icons stay as they were.
        if (icon==null){
            return;
        }
        // White and gray are the defaults passed to the theme lookup for the active and inactive
        // tint.
        int activeTabColor = ThemeManager.getInstance ().getColor ("theme_tabs_text_color", Color.WHITE);
        int inactiveTabColor = ThemeManager.getInstance ().getColor ("theme_tabs_inactive_color", Color.GRAY);
        this.activeIcon = ImageFactory.toColorScale (icon, activeTabColor);
        this.inactiveIcon = ImageFactory.toColorScale (icon, inactiveTabColor);
        this.imgIcon.setImageBitmap (this.inactiveIcon);
    }

    public void setupTabIcon(Asset assetActive, Asset assetInactive) {
        int activeTabColor = ThemeManager.getInstance ().getColor ("theme_tabs_text_color", Color.WHITE);
        int inactiveTabColor = ThemeManager.getInstance ().getColor ("theme_tabs_inactive_color", Color.GRAY);

        // The active icon is tinted inside the load callback, and the inactive one is loaded or
        // derived only after that, so the inactive copy is always the one displayed.
        AssetPresenter.INSTANCE.loadBitmap(new DataFilesPersistence(getContext ()),getContext (), assetActive, bitmap -> {
            this.activeIcon = ImageFactory.toColorScale (bitmap, activeTabColor);

            if (assetInactive!=null) {

                AssetPresenter.INSTANCE.loadBitmap(new DataFilesPersistence(getContext ()),getContext (), assetInactive, bitmap1 -> {
                    // A missing inactive bitmap leaves inactiveIcon as it was and the image view
                    // unchanged.
                    if (bitmap1 == null) {
                        return;
                    }
                    this.inactiveIcon = ImageFactory.toColorScale(bitmap1, inactiveTabColor);
                    this.imgIcon.setImageBitmap(this.inactiveIcon);
                });

            } else {
                // Without a separate inactive asset, the active bitmap is tinted again with the
                // inactive color.
                this.inactiveIcon = ImageFactory.toColorScale (bitmap, inactiveTabColor);
                this.imgIcon.setImageBitmap (this.inactiveIcon);
            }
        });
    }

    public void setupTabText(String title, int activeTextColor, int inactiveTextColor) {
        this.activeTextColor = activeTextColor;
        this.inactiveTextColor = inactiveTextColor;

        // An empty or null title hides the caption and gives the icon the larger size; otherwise
        // the icon takes the normal size and the caption shows the title.
        if (title == null || title.isEmpty ()) {
            ViewGroup.LayoutParams layoutParams = this.imgIcon.getLayoutParams ();
            layoutParams.height = getResources ().getDimensionPixelSize (R.dimen.tab_icon_large_size);
            layoutParams.width = getResources ().getDimensionPixelSize (R.dimen.tab_icon_large_size);

            this.imgIcon.setLayoutParams (layoutParams);
            this.txtTitle.setVisibility (GONE);
        } else {
            ViewGroup.LayoutParams layoutParams = this.imgIcon.getLayoutParams ();
            layoutParams.height = getResources ().getDimensionPixelSize (R.dimen.tab_icon_normal_size);
            layoutParams.width = getResources ().getDimensionPixelSize (R.dimen.tab_icon_normal_size);

            this.imgIcon.setLayoutParams (layoutParams);
            this.txtTitle.setText (title);
        }
    }

    public void setTabSelected(boolean selected) {
        // Example: selected true gives activeTextColor and activeIcon, false gives the inactive
        // pair.
        int color = selected ? this.activeTextColor : this.inactiveTextColor;
        this.txtTitle.setTextColor (color);

        Bitmap icon = selected ? this.activeIcon : this.inactiveIcon;
        if (icon != null) {
            this.imgIcon.setImageBitmap (icon);
        }
    }
}
