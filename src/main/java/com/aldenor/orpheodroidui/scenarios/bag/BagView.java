/*
 * Builds the bag screen from the stop_bag layout. setStop fills the header, then fills the objects
 * section, the indices section or both, chosen by the stop's bag_items_type property. Each
 * section's rows come from id lists ScenarioManager keeps for the tour, and each id is turned into
 * a stop of the tour and drawn as a BagItemView.
 */
package com.aldenor.orpheodroidui.scenarios.bag;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;

import java.util.List;

class BagView extends FrameLayout {

    public BagView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.stop_bag, this, true);
    }

    public void setStop(Tour tour, Stop stop) {
        BagHeaderView headerView = (BagHeaderView) this.findViewById(R.id.bag_header);
        headerView.setStop(stop);

        // Examples: null or "" fills both sections, "objet" fills only objects and "indice" fills
        // only indices. Any other value fills neither; this includes "Objet", since equals is
        // case-sensitive.
        String bagType = TourMLManager.getInstance().getProperty(stop, "bag_items_type");
        // show objects if no bag type or objects type
        if (bagType == null || bagType.isEmpty() || bagType.equals("objet")) {
            BagSectionHeaderView objectsHeaderView = (BagSectionHeaderView) this.findViewById(R.id.bag_objects_header);
            objectsHeaderView.setStop(stop, BagSectionHeaderView.Type.OBJECTS);

            List<String> objects = ScenarioManager.getBagObjects(getContext(), tour.getId());
            populateList(tour, stop, R.id.bag_objects, objects);
        }

        // show indices if no bag type or indices type
        if (bagType == null || bagType.isEmpty() || bagType.equals("indice")) {
            BagSectionHeaderView indicesHeaderView = (BagSectionHeaderView) this.findViewById(R.id.bag_indices_header);
            indicesHeaderView.setStop(stop, BagSectionHeaderView.Type.INDICES);

            List<String> indices = ScenarioManager.getBagIndices(getContext(), tour.getId());
            populateList(tour, stop, R.id.bag_indices, indices);
        }

    }

    /**
     * Clears the container first, so calling setStop again on each resume replaces the rows
     * instead of appending to them.
     */
    private void populateList(Tour tour, Stop stop, int listViewId, List<String> itemIds) {
        LinearLayout listView = (LinearLayout) this.findViewById(listViewId);
        listView.removeAllViews();
        // The empty view is chosen by list size alone, so a list whose ids all fail to resolve
        // leaves the section with no rows and no empty view.
        if (itemIds.size() == 0) {
            BagEmptyView emptyView = new BagEmptyView(getContext(), null);
            emptyView.setStop(stop);
            listView.addView(emptyView);
        } else {
            for (String id : itemIds) {
                Stop object = TourMLManager.getInstance().getStopById(tour, id);

                // An id with no matching stop in the tour is skipped rather than drawn.
                if (object == null)
                    continue;

                BagItemView itemView = new BagItemView(getContext(), null);
                itemView.setStop(tour, object);
                listView.addView(itemView);
            }
        }
    }
}
