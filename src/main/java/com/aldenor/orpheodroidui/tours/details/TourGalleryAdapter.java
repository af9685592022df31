/*
 * Gallery pages that each load one image file with Picasso into a full-width item view. The list
 * can be swapped with setImages, which redraws every page.
 */
package com.aldenor.orpheodroidui.tours.details;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidcontroller.Image;
import com.aldenor.orpheodroidui.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * Pages of the tour gallery: one full-width image per {@link Image}, whose uri is the local file
 * path once {@link TourActivity} has resolved it.
 */
public class TourGalleryAdapter extends RecyclerView.Adapter<TourGalleryAdapter.ViewHolder> {

    /**
     * The field is not final, because setImages replaces it.
     */
    private List<Image> images;

    public TourGalleryAdapter(List<Image> images) {
        this.images = images;
    }

    public void setImages(List<Image> images) {
        this.images = images;
        // A full data-set change rebinds every page, since the new list may differ in length and
        // order.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_tour_gallery_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The image's uri is read as a plain file path. Picasso's into cancels any pending load on
        // the recycled ImageView, so a fast scroll never shows an older page's image.
        Picasso.get().load(new File(images.get(position).uri)).into(holder.image);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.tour_gallery_item_img);
        }
    }
}
