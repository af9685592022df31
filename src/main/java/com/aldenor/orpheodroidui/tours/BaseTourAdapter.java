package com.aldenor.orpheodroidui.tours;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter of the tours list whose items are sized by the screen: {@link ToursActivity} hands it
 * the size of one item along the list and the pixels left over once the items share the list.
 */
public abstract class BaseTourAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Size of one item along the list, in pixels; 0 until the list has been measured. */
    protected int itemSize = 0;
    /** Pixels left once the items share the list, given to the last item. */
    protected int minItemPadding = 0;

    public void updateItemSize(int itemSize, int minItemPadding) {
        this.itemSize = itemSize;
        this.minItemPadding = minItemPadding;
        // Every item is rebound, as all sizes and the last item's padding depend on these values.
        notifyDataSetChanged();
    }
}
