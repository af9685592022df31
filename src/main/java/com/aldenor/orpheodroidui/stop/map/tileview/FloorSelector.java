package com.aldenor.orpheodroidui.stop.map.tileview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Connection;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the floors of a map: the tile maps that share a parent stop with the current map. The
 * trigger shows the current floor and opens the list; choosing another floor reports it to the
 * listener. With fewer than two floors, or when the stop is not one of them, the selector is hidden
 * and holds none.
 */
public class FloorSelector extends LinearLayout {

    public interface FloorSelectorListener {
        void onFloorClicked(Stop floor);
    }

    private final List<Stop> floors = new ArrayList<>();
    private final ViewGroup floorsLayout;
    private final TextView trigger;
    private final boolean alwaysExpanded;
    private FloorSelectorListener listener;

    public FloorSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.floor_selector, this, true);
        floorsLayout = findViewById(R.id.floor_selector_floors);
        trigger = findViewById(R.id.floor_selector_trigger);
        alwaysExpanded = getResources().getBoolean(R.bool.map_floor_selector_always_expanded);
        // Toggles the list from its current visibility.
        trigger.setOnClickListener(v -> setExpanded(floorsLayout.getVisibility() != VISIBLE));
        setVisibility(GONE);
    }

    public void setListener(FloorSelectorListener listener) {
        this.listener = listener;
    }

    /**
     * @return the number of floors listed, 0 when the selector is hidden.
     */
    public int getSize() {
        return floors.size();
    }

    public void setStop(Tour tour, Stop stop) {
        // Cleared first so a second call never keeps floors or item views from an earlier stop.
        floors.clear();
        floorsLayout.removeAllViews();
        if (stop != null) {
            floors.addAll(findFloors(tour, stop));
        }
        // A null stop or a missing tour gives no floors, so these cases end hidden with an empty
        // list.
        if (floors.size() < 2 || !floors.contains(stop)) {
            floors.clear();
            setVisibility(GONE);
            return;
        }

        // The colour comes from the tour's colour, else the theme's marker colour, else black.
        Integer color = TourMLManager.getInstance().getColorProperty(tour, "tour_color");
        if (color == null) {
            color = ThemeManager.getInstance().getColor("theme_map_marker_bg_color", Color.BLACK);
        }
        int textColor = com.aldenor.orpheodroidutils.Color.getTextColorForBackground(color);
        // The resource is on a 0–255 scale and setAlpha takes 0–1, so 128 gives about 0.5.
        float selectedAlpha = getResources().getInteger(R.integer.floor_selector_selected_item_alpha) / 255f;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (Stop floor : floors) {
            View item = inflater.inflate(R.layout.floor_selector_item, floorsLayout, false);
            View container = item.findViewById(R.id.floor_selector_item_container);
            TextView text = item.findViewById(R.id.floor_selector_item_text);
            text.setText(floor.getTitle());
            text.setTextColor(textColor);
            container.setBackgroundColor(color);
            boolean current = floor.getId().equals(stop.getId());
            // The current floor is drawn faded: it is where the user already is.
            container.setAlpha(current ? selectedAlpha : 1f);
            item.setOnClickListener(v -> {
                setExpanded(false);
                // Tapping the current floor only closes the list.
                if (!current && listener != null) {
                    listener.onFloorClicked(floor);
                }
            });
            floorsLayout.addView(item);
        }

        trigger.setText(stop.getTitle());
        trigger.setTextColor(textColor);
        trigger.setBackgroundColor(color);
        // When always expanded, the list cannot be closed, so the trigger is not shown.
        trigger.setVisibility(alwaysExpanded ? GONE : VISIBLE);
        setExpanded(false);
        setVisibility(VISIBLE);
    }

    private void setExpanded(boolean expanded) {
        // alwaysExpanded overrides any request to collapse.
        floorsLayout.setVisibility(expanded || alwaysExpanded ? VISIBLE : GONE);
    }

    /**
     * The tile maps ("Poi MAP" or "MAP") among the children of each stop connected to this one,
     * in connection order and without duplicates.
     */
    private static List<Stop> findFloors(Tour tour, Stop stop) {
        List<Stop> result = new ArrayList<>();
        // No tour or no connections means no floors, and setStop then hides the selector.
        if (tour == null || tour.getConnectionList() == null) {
            return result;
        }
        for (Connection connection : tour.getConnectionList()) {
            // Only connections leading to this stop give its parents. A stop reached from several
            // parents gathers the floors of each.
            if (!stop.getId().equals(connection.getDestId())) {
                continue;
            }
            Stop parent = TourMLManager.getInstance().getStopById(tour, connection.getSrcId());
            for (Stop sibling : TourMLManager.getInstance().getNextStops(tour, parent)) {
                String view = sibling.getView();
                boolean isMap = "Poi MAP".equalsIgnoreCase(view) || "MAP".equalsIgnoreCase(view);
                // Siblings found under more than one parent are listed once, at their first place.
                if (isMap && !result.contains(sibling)) {
                    result.add(sibling);
                }
            }
        }
        return result;
    }
}
