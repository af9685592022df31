/*
 * Binds each tour to a TourItemView whose length along the list comes from the measured item size.
 * Before measurement (itemSize 0) items wrap their content. Afterwards every item gets itemSize,
 * and the last one also takes the leftover pixels.
 */
package com.aldenor.orpheodroidui.tours;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;

import java.util.List;

/**
 * One {@link TourItemView} per tour. The orientation is the list's: 0 horizontal (items side by
 * side, sized in width), 1 vertical (items stacked, sized in height).
 */
public class TourAdapter extends BaseTourAdapter {

    private final List<TourRef> tours;
    private final int orientation;

    public TourAdapter(List<TourRef> tours, int orientation) {
        this.tours = tours;
        this.orientation = orientation;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the view.
        return new RecyclerView.ViewHolder(new TourItemView(parent.getContext())) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Example: itemSize 300 and minItemPadding 20 with four tours give 300, 300, 300 and 320
        // pixels; with itemSize 0, all four wrap their content.
        int size = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (itemSize > 0) {
            size = itemSize;
            if (position == tours.size() - 1) {
                size += minItemPadding;
            }
        }
        RecyclerView.LayoutParams params;
        // Only RecyclerView.HORIZONTAL (0) sizes the width; any other value falls to the vertical
        // branch.
        if (orientation == RecyclerView.HORIZONTAL) {
            params = new RecyclerView.LayoutParams(size, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size);
        }
        holder.itemView.setLayoutParams(params);
        ((TourItemView) holder.itemView).updateView(tours.get(position));
    }

    @Override
    public int getItemCount() {
        return tours.size();
    }
}
