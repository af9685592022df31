/*
 * List row view with a title and a square thumbnail. initWith shows either a thumbnail or a title:
 * the thumbnail is loaded asynchronously from the asset's first source through the data
 * persistence layer and Picasso, and the title is shown only when no asset and persistence are
 * given.
 */
package com.aldenor.orpheodroidui.stop.map.tileview.maplist;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.ui.SquareImageView;
import com.squareup.picasso.Picasso;

import java.io.File;

public class MapListItemView extends RelativeLayout {

    private BrateriaTextView txtTitle;
    private SquareImageView imgThumbnail;

    public MapListItemView(Context context) {
        super(context);
        init();
    }

    /**
     * Inflates the row layout into this view and caches the title and thumbnail views that
     * initWith fills.
     */
    private void init() {
        // Inflate the view
        LayoutInflater.from(getContext()).inflate(R.layout.view_map_list_item, this, true);
        txtTitle = findViewById(R.id.map_list_item_txt_title);
        txtTitle.setTextSize(FontSize.body1);
        imgThumbnail = findViewById(R.id.map_list_item_img_thumbnail);
    }

    /**
     * The title is cleared first, so a row given an asset shows no text; the asset must have at
     * least one source, since the first entry is read without a check.
     */
    public void initWith(Asset asset, String title, IDataPersistence dataPersistence) {
        // Set title
        txtTitle.setText("");

        // Set image
        if (asset != null && dataPersistence != null) {
            // Load the source of the asset's first source entry
            String sourceUrl = asset.getSourceList().get(0).getUri();
            dataPersistence.getSourceByUri(sourceUrl, new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB sourceDB) {
                    // With no stored source the thumbnail is left as it is.
                    if (sourceDB == null) return;
                    File file = new File(sourceDB.getFilePath());
                    // Picasso loads the local file asynchronously into the thumbnail view.
                    Picasso.get().load(file).into(imgThumbnail);
                }
            });
        } else if (title != null) {
            // The item is associated with a title instead of an asset
            txtTitle.setText(title);
        }
    }
}
