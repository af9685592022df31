/*
 * Base RecyclerView row holder for a tour stop list: it shows a Stop's title, subtitle and keycode
 * and loads its thumbnail in the background. initWith stores the list-wide styling and must run
 * before updateUi, which reads that styling, lets per-stop TourML properties override it and
 * starts the thumbnail load. The image passes from DownloadManager to the persistence lookup and
 * then to Picasso, and the last callback checks that the holder still shows the same stop.
 * Subclasses supply the layout and the pixel size the image is resized to.
 */
package com.aldenor.orpheodroidui.stop.list.viewholder;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.list.ListThumbnailFormat;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Arrays;

public abstract class BaseItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Receives the stop bound when the click happens, not the one bound when the listener was set.
     */
    public interface OnItemClickListener {
        void onItemClicked(Stop stop);
    }

    public BrateriaTextView text;
    public BrateriaTextView txtSubtitle;
    public BrateriaTextView txtKeycode;
    public ProgressBar progressBar;
    public ImageView vignette;

    /**
     * Replaced on each updateUi and compared by reference in the async callbacks so that stale
     * results are dropped.
     */
    protected Stop stop;
    protected OnItemClickListener clickListener;

    /**
     * List-wide styling set by initWith; per-stop properties may override the colors and, in
     * subclasses, the thumbnail format.
     */
    protected boolean itemDisplayKeycode;
    protected int itemBGColor;
    protected int itemTextColor;
    protected ListThumbnailFormat thumbnailFormat;
    protected boolean centerText;
    protected double density;

    /**
     * Applied in updateUi only when centerText is false; centered rows rely on the gravity set in
     * initWith.
     */
    protected int itemTextAlignment;

    public BaseItemViewHolder(@NonNull View itemView) {
        super(itemView);

        text = itemView.findViewById(R.id.list_item_text);
        text.setTextSize(FontSize.H6);

        txtSubtitle = itemView.findViewById(R.id.list_item_txt_subtitle);
        txtSubtitle.setTextSize(FontSize.body1);

        txtKeycode = itemView.findViewById(R.id.list_item_txt_keycode);
        txtKeycode.setTextSize(FontSize.H6);

        progressBar = itemView.findViewById(R.id.list_item_progressbar);
        vignette = itemView.findViewById(R.id.list_item_vignette);
        // One listener per row; it reads the stop field at click time, so a recycled row reports
        // the stop it shows now.
        itemView.setOnClickListener(this::onItemClicked);
    }

    public void initWith(boolean displayKeycode,
                         boolean centerText,
                         int itemBGColor,
                         int itemTextColor,
                         ListThumbnailFormat thumbnailFormat,
                         int itemTextAlignment,
                         double density) {
        this.itemDisplayKeycode = displayKeycode;
        this.itemBGColor = itemBGColor;
        this.itemTextColor = itemTextColor;
        this.thumbnailFormat = thumbnailFormat;
        this.centerText = centerText;
        this.itemTextAlignment = itemTextAlignment;
        this.density = density;

        // Alignment
        int gravity = centerText ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL;
        // Centered rows center on both axes; otherwise text starts at the leading edge and is
        // centered vertically. The subtitle copies the title's gravity so the two lines stay
        // aligned.
        text.setGravity(gravity);
        txtSubtitle.setGravity(text.getGravity());
    }

    /**
     * Reads itemTextColor, centerText and itemTextAlignment, so initWith must have been called
     * first.
     */
    public void updateUi(Stop stop, IDataPersistence dataPersistence) {
        this.stop = stop;

        // A per-stop text color property wins over the list color, and the same color goes to all
        // three text views.
        Integer color = TourMLManager.getInstance().getColorProperty(stop, "poi_banner_text_color");
        if (color == null) {
            color = itemTextColor;
        }

        text.setTextColor(color);
        txtSubtitle.setTextColor(color);
        txtKeycode.setTextColor(color);

        if (!centerText) {
            text.setTextAlignment(itemTextAlignment);
        }

        // We hide information of the POI, it's just the frame of the POI
        if (stop.getView().equalsIgnoreCase("POI Inactive")) {
            // The view name is matched case-insensitively; the emptied text lets the visibility
            // checks below hide the subtitle and keycode.
            text.setText("");
            txtSubtitle.setText("");
            txtKeycode.setText("");
        } else {
            // Only the title is parsed as HTML, so tags in titles or in poi_list_title render as
            // styling; the subtitle and keycode are set as plain text.
            text.setText(HtmlCompat.fromHtml(getTitle(), HtmlCompat.FROM_HTML_MODE_LEGACY));
            txtSubtitle.setText(getSubtitle());
            txtKeycode.setText(getKeycode());
        }

        // Visibility follows the resulting text length, so an empty subtitle or keycode takes no
        // space.
        txtKeycode.setVisibility(txtKeycode.getText().length() > 0 ? View.VISIBLE : View.GONE);
        txtSubtitle.setVisibility(txtSubtitle.getText().length() > 0 ? View.VISIBLE : View.GONE);

        Tour currentTour = TourMLManager.getInstance().getCurrentTour();
        // The vignette asset is looked up under the poi_thumbnail and list_item_image keys; a null
        // result hides both the image and the spinner.
        Asset vignetteAsset = TourMLManager.getInstance().getAsset(
                currentTour,
                stop,
                Arrays.asList("poi_thumbnail", "list_item_image"));
        initVignetteView(vignetteAsset, dataPersistence);
    }

    public void setOnClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    protected void initVignetteView(Asset asset, IDataPersistence dataPersistence) {
        if (asset == null) {
            progressBar.setVisibility(View.GONE);
            vignette.setVisibility(View.GONE);
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        vignette.setVisibility(View.GONE);
        // Cancels any pending Picasso load into this recycled ImageView, so an image meant for an
        // earlier stop cannot land after the new binding starts.
        Picasso.get().cancelRequest(vignette);
        // Captured so the nested callbacks can tell whether the holder was rebound to another stop
        // while the download and lookup ran.
        final Stop boundStop = stop;

        DownloadManager.getInstance().downloadAsset(itemView.getContext(), asset, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onDownloadedAsset(DownloadAsset downloadAsset) {
                Asset mAsset = downloadAsset.getAsset();
                // Only the first source of the downloaded asset is used to find the local file.
                Source source = mAsset.getSourceList().get(0);

                if (source != null && source.getUri() != null) {
                    dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB source) {
                            // A reference mismatch means the row now shows a different stop, so
                            // the stale image is dropped.
                            if (source == null || boundStop != stop) {
                                return;
                            }
                            loadVignetteInView(source.getFilePath());
                        }
                    });
                }
            }
        });
    }

    protected void loadVignetteInView(String path) {
        if (path == null || path.isEmpty()) {
            vignette.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            return;
        }

        // The view's context must be an Activity; the load is posted to its UI thread because
        // Picasso's into must be called on the main thread.
        Activity activity = (Activity) vignette.getContext();
        activity.runOnUiThread(() -> {
            File imgFile = new File(path);
            int vignetteSize = getEstimatedVignetteSize();
            // The file is resized to a square of getEstimatedVignetteSize pixels and scaled with
            // centerInside, so it fits that square and keeps its aspect ratio.
            Picasso.get().load(imgFile).resize(vignetteSize, vignetteSize)
                    .centerInside().into(vignette, new Callback() {
                @Override
                public void onSuccess() {
                    // The image replaces the spinner only on success; on error both are hidden and
                    // no placeholder is left.
                    vignette.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    vignette.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            });
        });
    }

    protected void onItemClicked(View v) {
        if (clickListener != null) {
            clickListener.onItemClicked(stop);
        }
    }

    /**
     * Prefers the poi_list_title property over the stop's own title and falls back to an empty
     * string, so HtmlCompat never receives null.
     */
    protected String getTitle() {
        if (this.stop == null) return "";

        String listTitle = TourMLManager.getInstance().getProperty(stop, "poi_list_title");
        if (listTitle != null) {
            return listTitle;
        } else {
            String title = this.stop.getTitle();
            if (title != null) {
                return title;
            } else {
                return "";
            }
        }
    }

    protected String getSubtitle() {
        if (this.stop == null) return "";

        String propSubtitle = TourMLManager.getInstance().getProperty(stop, "poi_subtitle");
        if (propSubtitle != null) {
            return propSubtitle;
        }
        return "";
    }

    /**
     * Returns an empty string when keycodes are turned off, missing or equal to "-1". The
     * separator is added only when the stop also has a title, e.g. keycode "12" with title "Hall"
     * gives "12 - ".
     */
    protected String getKeycode() {
        if (this.stop == null) return "";
        if (!shouldDisplayKeycode()) return "";

        String keycode = TourMLManager.getInstance().getProperty(stop, "keycode");
        if (keycode == null || keycode.equals("-1")) {
            keycode = "";
        }

        if (!TextUtils.isEmpty(this.stop.getTitle()) && !TextUtils.isEmpty(keycode)) {
            keycode += " - ";
        }
        return keycode;
    }

    /**
     * Either the list-wide flag or the per-stop poi_display_keycode property turns keycodes on;
     * the property cannot turn off a list-wide true.
     */
    protected boolean shouldDisplayKeycode() {
        boolean propDisplay = TourMLManager.getInstance().isProperty(stop, "poi_display_keycode");
        return itemDisplayKeycode || propDisplay;
    }

    /**
     * Edge length in pixels of the square that thumbnails are resized into before display.
     */
    protected abstract int getEstimatedVignetteSize();
}
