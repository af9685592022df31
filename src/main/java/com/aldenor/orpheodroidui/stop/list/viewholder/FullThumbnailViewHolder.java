/*
 * Full-width row holder in which the thumbnail spans the row and a text banner sits over it. A
 * per-stop thumbnail type property can switch a row between auto-height and fixed-height image
 * layouts, and updateItemSize sets the row height only for the fixed-height list format. With
 * centered text the banner stretches over the whole row, and the keycode is folded into the title
 * instead of its own view. A gradient view appears only when the list background color is fully
 * transparent and the stop is active.
 */
package com.aldenor.orpheodroidui.stop.list.viewholder;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.list.ListThumbnailFormat;

public class FullThumbnailViewHolder extends BaseItemViewHolder {

    public View viewGradient;
    public View layoutBanner;

    /**
     * Inflates without attaching, so RecyclerView adds the row itself.
     */
    public static FullThumbnailViewHolder instance(ViewGroup parent) {
        View layout = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.stop_list_item_full_width, parent, false);
        return new FullThumbnailViewHolder(layout);
    }

    public FullThumbnailViewHolder(View itemView) {
        super(itemView);
        this.viewGradient = itemView.findViewById(R.id.list_item_view_gradient);
        this.layoutBanner = itemView.findViewById(R.id.list_item_layout_banner);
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
        // Pinning the banner to both the top and bottom of its parent makes it fill the row
        // height, so centered text sits in the middle of the image.
        if (centerText) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutBanner.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutBanner.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void updateUi(Stop stop, IDataPersistence dataPersistence) {
        super.updateUi(stop, dataPersistence);

        // FullWidthAutoHeight lets the height follow the content and stretches the image to the
        // view bounds; FullWidthFixedHeight fills the row and crops. Any other format keeps the
        // layout params from the previous binding.
        ListThumbnailFormat format = getThumbnailFormat(stop);
        if (format == ListThumbnailFormat.FullWidthAutoHeight) {
            vignette.setScaleType(ImageView.ScaleType.FIT_XY);
            vignette.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        else if (format == ListThumbnailFormat.FullWidthFixedHeight) {
            vignette.setScaleType(ImageView.ScaleType.CENTER_CROP);
            vignette.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // An empty title is hidden; the banner disappears only when both the title and the keycode
        // are hidden, whatever the subtitle holds.
        text.setVisibility(text.getText().length() > 0 ? View.VISIBLE : View.GONE);
        if (text.getVisibility() == View.GONE && txtKeycode.getVisibility() == View.GONE) {
            layoutBanner.setVisibility(View.GONE);
        }
        else {
            layoutBanner.setVisibility(View.VISIBLE);
        }

        // A per-stop banner color overrides the list background color.
        Integer color = TourMLManager.getInstance().getColorProperty(stop, "poi_banner_color");
        if (color != null) {
            layoutBanner.setBackgroundColor(color);
        }
        else {
            layoutBanner.setBackgroundColor(itemBGColor);
        }

        updateBackgroundGradientVisibility();
    }

    @Override
    protected int getEstimatedVignetteSize() {
        // Uses the display width in pixels, so images are resized to fit a screen-wide square; the
        // context must be an Activity.
        Activity a = ((Activity)itemView.getContext());
        Display display = a.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point.x;
    }

    @Override
    protected String getKeycode() {
        // With centered text the keycode view stays empty and getTitle adds the keycode in front
        // instead, e.g. "12 - " + "Hall" gives "12 - Hall".
        if (centerText) {
            return "";
        }
        else {
            return super.getKeycode();
        }
    }

    @Override
    protected String getTitle() {
        String title = super.getTitle();
        if (centerText) {
            // Calls the base getKeycode directly and skips this class's override, which returns
            // empty when text is centered.
            return super.getKeycode() + title;
        }
        return title;
    }

    public void updateItemSize(int size) {
        // Only rows of the list-wide fixed-height format take an external height; a per-stop
        // override is not consulted here.
        if (thumbnailFormat != ListThumbnailFormat.FullWidthFixedHeight) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = size;
        itemView.requestLayout();
    }

    private ListThumbnailFormat getThumbnailFormat(Stop stop) {
        ListThumbnailFormat listFormat = this.thumbnailFormat;
        String propFormat = TourMLManager.getInstance().getProperty(stop, "poi_list_thumbnail_type");
        if (!TextUtils.isEmpty(propFormat)) {
            // A property that does not exactly match an enum constant name keeps the list format.
            try {
                listFormat = ListThumbnailFormat.valueOf(propFormat);
            } catch (IllegalArgumentException e) {
                listFormat = this.thumbnailFormat;
            }
        }
        return listFormat;
    }

    private void updateBackgroundGradientVisibility() {
        boolean inactive = stop != null && stop.getView().equalsIgnoreCase("POI Inactive");

        int alpha = Color.alpha(itemBGColor);
        // An alpha of 0 means a fully transparent background, and only then is the gradient shown;
        // inactive stops never show it.
        if (alpha <= 0 && !inactive) {
            viewGradient.setVisibility(View.VISIBLE);
        }
        else {
            viewGradient.setVisibility(View.GONE);
        }
    }
}
