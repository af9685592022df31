/*
 * Renders the favorites list rows. A row view is inflated once, and its text and image children
 * are looked up once and cached in a holder stored as the view's tag. On every call the row is
 * refilled from the item at that position. The image is loaded from the item's URI through the
 * shared asset presenter, or cleared. The date and artiste lines are hidden when empty, and the
 * title turns italic only when at least one of them is shown.
 */
package com.aldenor.orpheodroidui.favorites;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;

import java.util.ArrayList;

public class FavoritesAdapter extends ArrayAdapter<FavoritesItem> {

    /**
     * Built with a null context, and used only as the persistence handed to the asset presenter
     * when row images are loaded.
     */
    private final DataFilesPersistence dataPersistence = new DataFilesPersistence(null);

    FavoritesAdapter(Context context) {
        super(context, 0, new ArrayList<>());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if(view == null){
            view = LayoutInflater.from(getContext()).inflate(R.layout.favorites_item, parent, false);
        }

        // A recycled view already carries the holder from an earlier call, so the findViewById
        // lookups and text-size setup below run once per inflated view.
        StopHolder holder = (StopHolder) view.getTag();

        if(holder == null){
            holder = new StopHolder();
            holder.title = view.findViewById(R.id.favorites_title);
            holder.title.setTextSize(FontSize.body1);
            holder.artiste = view.findViewById(R.id.favorites_artiste);
            holder.artiste.setTextSize(FontSize.body1);
            holder.date = view.findViewById(R.id.favorites_date);
            holder.date.setTextSize(FontSize.body1);

            holder.image = view.findViewById(R.id.favorites_image);

            view.setTag(holder);
        }

        FavoritesItem item = getItem(position);

        holder.title.setText(item.getTitle());

        // Load image
        if(item.getImageUri() != null){
            AssetPresenter.INSTANCE
                    .loadBitmapInto(dataPersistence, item.getImageUri(), holder.image);
        } else {
            // Clearing is needed because a recycled view may still show the previous item's image.
            holder.image.setImageDrawable(null);
        }

        // Set when the date or the artiste line is visible, and it decides the title style below;
        // for example, an empty date with a non-empty artiste gives an italic title. getDate and
        // getArtiste must not return null, since isEmpty is called on them directly.
        boolean hasSubtitle = false;
        if(!item.getDate().isEmpty()) {
            holder.date.setText(item.getDate());
            holder.date.setVisibility(View.VISIBLE);
            hasSubtitle = true;
        } else {
            holder.date.setVisibility(View.GONE);
        }

        if(!item.getArtiste().isEmpty()) {
            holder.artiste.setTypeface(null, Typeface.BOLD);
            holder.artiste.setText(item.getArtiste());
            holder.artiste.setVisibility(View.VISIBLE);
            hasSubtitle = true;
        } else {
            holder.artiste.setVisibility(View.GONE);
        }

        if(hasSubtitle){
            holder.title.setTypeface(null, Typeface.ITALIC);
        } else {
            holder.title.setTypeface(null, Typeface.NORMAL);
        }


        return view;
    }

    /**
     * Holds the row's child views so that binding does not search the view tree again.
     */
    private static class StopHolder{
        BrateriaTextView title;
        ImageView image;
        BrateriaTextView artiste;
        BrateriaTextView date;

        StopHolder(){}
    }
}
