/*
 * List row holder that places the thumbnail in a container beside the text. initWith also scales
 * the vertical padding and the thumbnail size from the density value. updateUi installs a
 * background selector whose pressed, focused and selected states use a color altered by
 * Color.alterColor. The thumbnail's size limits come from dimension resources, and a boolean
 * resource decides whether it is square.
 */
package com.aldenor.orpheodroidui.stop.list.viewholder;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.list.ListThumbnailFormat;
import com.aldenor.orpheodroidutils.Color;

public class LeftAlignThumbnailViewHolder extends BaseItemViewHolder {

    private final ViewGroup vignetteContainer;

    public static LeftAlignThumbnailViewHolder instance(ViewGroup parent) {
        View layout = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.stop_list_item_left_align, parent, false);
        return new LeftAlignThumbnailViewHolder(layout);
    }

    public LeftAlignThumbnailViewHolder(@NonNull View itemView) {
        super(itemView);
        vignetteContainer = itemView.findViewById(R.id.list_item_vignette_container);
    }

    @Override
    public void initWith(boolean displayKeycode,
                         boolean centerText,
                         int itemBGColor,
                         int itemTextColor,
                         ListThumbnailFormat thumbnailFormat,
                         int itemTextAlignment,
                         double density) {
        super.initWith(displayKeycode, centerText, itemBGColor, itemTextColor, thumbnailFormat, itemTextAlignment, density);
        setDensity(density);
    }

    @Override
    // Set the background color for the item's states
    // by assigning it a new selector
    public void updateUi(Stop stop, IDataPersistence dataPersistence) {
        super.updateUi(stop, dataPersistence);

        // Same banner color order as the full-width row: the stop property first, else the list
        // background color.
        Integer color = TourMLManager.getInstance().getColorProperty(stop, "poi_banner_color");
        if (color == null) {
            color = itemBGColor;
        }

        // Uses the utility Color class from orpheodroidutils, not android.graphics.Color, with a
        // factor of 0.8 for the highlighted states.
        int alteredColor = Color.alterColor(color, 0.8f);

        // We hide information of the POI, it's just the frame of the POI
        if (stop.getView().equalsIgnoreCase("POI Inactive")) {
            // Inactive stops use the plain color in every state, so pressing them shows no change.
            alteredColor = color;
        }

        StateListDrawable selector = new StateListDrawable();
        // StateListDrawable picks the first matching state set in insertion order, so the empty
        // set must stay last as the default.
        selector.addState(new int[]{android.R.attr.state_pressed},   new ColorDrawable(alteredColor));
        selector.addState(new int[]{android.R.attr.state_focused},   new ColorDrawable(alteredColor));
        selector.addState(new int[]{android.R.attr.state_selected},  new ColorDrawable(alteredColor));
        selector.addState(new int[0],                                new ColorDrawable(color));
        itemView.setBackground(selector);

    }

    @Override
    protected int getEstimatedVignetteSize() {
        // This dimension is both the Picasso resize target and the upper bound of the thumbnail
        // height in setDensity.
        Resources resources = itemView.getContext().getResources();
        return resources.getDimensionPixelSize(R.dimen.stop_list_left_align_thumbnail_max_height);
    }

    protected void setDensity(double density) {
        // Maps density to a ratio: -4 gives 0, 0 gives 0.5 and 4 gives 1; values outside that
        // range go below the minimum or above the maximum resources.
        double ratio = (4.0 + density) * 0.125f;

        // Setting the vertial padding of the view.
        Resources resources = itemView.getContext().getResources();
        int maxV = resources.getDimensionPixelSize(R.dimen.stop_list_left_align_max_vertical_padding);
        int minV = resources.getDimensionPixelSize(R.dimen.stop_list_left_align_min_vertical_padding);
        // E.g. minV 8px, maxV 24px and ratio 0.5 give 16px at top and bottom, truncated to int;
        // the start padding is reused on both sides.
        int v = (int) lerp(minV, maxV, ratio);
        int h = itemView.getPaddingStart();
        itemView.setPadding(h, v, h, v);

        // The thumbnail height is obtained by lerping between the minimum allowed (defined in a resource),
        // and the estimated max (the thumbnail max height resource).
        int maxT = getEstimatedVignetteSize();
        int minT = resources.getDimensionPixelSize(R.dimen.stop_list_left_align_thumbnail_min_height);
        int t = (int) lerp(minT, maxT, ratio);

        // Size update of the thumbnail.
        boolean isVignetteSquare = resources.getBoolean(R.bool.stop_list_left_align_square_thumbnail);
        if (isVignetteSquare) {
            // Non-square thumbnails keep width t and let the height follow the content.
            vignette.getLayoutParams().height = t;
        } else {
            vignette.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        vignette.getLayoutParams().width = t;
        vignette.requestLayout();

        // The spinner gets the same width so it fills the same slot as the image.
        progressBar.getLayoutParams().width = t;
        progressBar.requestLayout();

        // At last, we force the vignette container's height.
        vignetteContainer.getLayoutParams().height = t;
        vignetteContainer.requestLayout();
    }

    /**
     * Linear interpolation: t of 0 returns a, t of 1 returns b, and 0.5 returns their midpoint.
     */
    private double lerp(double a, double b, double t) {
        return a + t * (b - a);
    }
}
