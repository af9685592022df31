/*
 * Map screen that adds a sliding list panel and zone-trigger handling on top of StopMapFragment.
 * Zone ids come from a bound TriggeringService or from consumeTrigger, and trigger matches them to
 * markers or to map stops by their poi_zone_id property. trigger then opens stops, refreshes the
 * panel and updates the marker states. Two markers are tracked: the one the user clicked and the
 * one the latest trigger matched. An autoFollow flag decides whether triggers may move the map and
 * take over the panel. The flag is turned off by floor clicks or clicks on other markers, and back
 * on by the center-user button.
 */
package com.aldenor.orpheodroidui.stop.map.tileview.maplist;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.map.Marker;
import com.aldenor.orpheodroidui.stop.map.MarkerState;
import com.aldenor.orpheodroidui.stop.map.mapbox.MapSlidingUpPanel;
import com.aldenor.orpheodroidui.stop.map.tileview.StopMapFragment;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment displaying a map together with a sliding list panel.
 * MapListFragment uses StopMapFragment to display the map.
 */
public class MapListFragment extends StopMapFragment implements
        SlidingUpPanelLayout.PanelSlideListener, ServiceConnection {

    private static final Logger LOG = LoggerFactory.getLogger(MapListFragment.class);

    /**
     * Marker whose state shows focus; set by clicks, and by triggers when
     * updateViewPagerWhenTriggeringBle is true.
     */
    public Marker markerClicked = null;
    /**
     * Marker matched by the latest zone trigger; cleared on the matching exit or when a fallback
     * match happens with autoFollow off.
     */
    public Marker markerTriggered = null;
    /**
     * When true, a matching trigger replaces markerClicked and the panel content; a click sets it
     * to whether the clicked marker is the triggered one, and a match forces it true when
     * autoFollow is on or the match is the clicked marker.
     */
    public boolean updateViewPagerWhenTriggeringBle = true;
    protected View centerUserButton;
    /**
     * Zone id of the last trigger that matched something; it is replayed on resume, map load,
     * service connection and re-enabled follow, and it is null when nothing matched or after the
     * matching exit.
     */
    protected String lastTriggerId;
    /**
     * Null until the service connects and again after it disconnects; consumeInitialTrigger checks
     * for that.
     */
    private TriggeringService.TriggeringBinder triggeringBinder;
    /**
     * Base bottom margin used by moveUp, set to 5dp in pixels in onViewCreated.
     */
    private int floorSelectorDefaultBottomMargin;
    protected MapSlidingUpPanel slidingPanelContent;
    protected boolean autoFollow = true;
    // Whether the last match through the map stops' fallback opened its stop.
    private boolean fallbackStopOpened;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle state) {
        // The base map view comes from StopMapFragment and is then placed inside this layout's
        // mapview_layout container.
        final ViewGroup mapBaseView = (ViewGroup) super.onCreateView(inflater, container, state);

        final View rootView = inflater.inflate(R.layout.map_list, container, false);

        slidingPanelContent = rootView.findViewById(R.id.list_sliding_content);
        initSlidingUpPanel(slidingPanelContent, rootView);

        // Adds the base map view.
        ((RelativeLayout) rootView.findViewById(R.id.mapview_layout)).addView(mapBaseView);

        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle state) {
        super.onViewCreated(rootView, state);

        floorSelectorDefaultBottomMargin = (int) ImageFactory.convertDpToPixel(rootView.getContext(), 5);
        setupCenterUserButton(rootView);
    }

    @Override
    public void onResume() {
        LOG.debug("onResume()");

        super.onResume();
        updateStateMarkers();
        // Replays the pending or latest trigger so marker states and panel match the current zone
        // when the screen comes back.
        consumeInitialTrigger();
    }

    @Override
    public void onAttach(Context context) {
        LOG.debug("onAttach()");

        super.onAttach(context);
        // Binding delivers the binder asynchronously to onServiceConnected, since this fragment is
        // the ServiceConnection.
        context.bindService(new Intent(getContext(), TriggeringService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        LOG.debug("onDetach()");

        // Unbinds through the activity; any exception is swallowed so a second unbind does not
        // crash detach.
        try {
            if (getActivity() != null) {
                getActivity().unbindService(this);
            }
        } catch (Exception e) { // in case the service is already unbound.
        }

        super.onDetach();
    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
            SlidingUpPanelLayout.PanelState newState) {
        // Nothing to do yet
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // The floor selector and the center button move up together with the panel.
        moveUp(floorSelector, slideOffset);
        moveUp(centerUserButton, slideOffset);
    }

    @Override
    protected void onMapLoaded() {
        LOG.debug("onMapLoaded()");

        // Click listeners are attached only once the map has loaded, when the markers list is
        // filled.
        for (Marker m : markers) {
            m.setOnClickListener(view -> onMarkerClicked((Marker) view));
        }
        // consumeInitialTrigger runs from onResume, onMapLoaded and onServiceConnected, because
        // any of these may come last; only a pass that has markers and the binder can match.
        consumeInitialTrigger();
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    public void onFloorClicked(Stop floor) {
        // Following is turned off before the floor switch, so later triggers no longer re-center
        // on another floor.
        disableAutoFollow();
        super.onFloorClicked(floor);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        LOG.debug("onServiceConnected()");

        triggeringBinder = (TriggeringService.TriggeringBinder) service;
        consumeInitialTrigger();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        LOG.debug("onServiceDisconnected()");

        triggeringBinder = null;
    }

    /**
     * Resets every MarkerState to normal, then gives precedence: a marker that is both clicked and
     * triggered gets focus-near; otherwise the triggered one gets near and the clicked one gets
     * focus, applied last. Markers that are not MarkerState are left alone.
     */
    public void updateStateMarkers() {
        LOG.debug("updateStateMarkers()");

        for (Marker m : markers) {
            if (m instanceof MarkerState) {
                ((MarkerState) m).setStateNormal();
            }
        }

        // Give priority to clicked marker
        MarkerState markerCurrent = markerClicked instanceof MarkerState ?
                (MarkerState) markerClicked : null;
        MarkerState markerNear = markerTriggered instanceof MarkerState ?
                (MarkerState) markerTriggered : null;

        if (markerCurrent != null && markerNear == markerCurrent) {
            markerCurrent.setStateFocusNear();
        } else {
            if (markerNear != null) {
                markerNear.setStateNear();
            }
            if (markerCurrent != null) {
                markerCurrent.setStateFocus();
            }
        }
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    /**
     * Applies the trigger, then shows or hides the center button, since lastTriggerId may have
     * changed.
     */
    public boolean consumeTrigger(String trigger) {
        LOG.debug("consumeTrigger(" + trigger + ")");

        boolean triggerSuccess = trigger(trigger);
        updateCenterUserButton();
        return triggerSuccess;
    }

    public void exitTrigger(String exitId) {
        LOG.debug("exitTrigger: " + exitId);

        // Only the exit of the zone last matched clears the trigger; exits for other zones are
        // ignored, and a null exitId throws here.
        if (exitId.equals(lastTriggerId)) {
            lastTriggerId = null;
            markerTriggered = null;
            updateCenterUserButton();
            updateStateMarkers();
        }
    }

    private void consumeInitialTrigger() {
        LOG.debug("consumeInitialTrigger()");

        // First see if there is any trigger that has not been consumed by the view
        if (lastTriggerId != null) {
            consumeTrigger(lastTriggerId);
            return;
        } else if (triggeringBinder == null) {
            LOG.warn("consumeInitialTrigger: manager is null");
            return;
        }

        // If not get the latest triggered stop from the triggering service.
        Stop latestStop = triggeringBinder.getTriggeredStops().isEmpty() ? null
                : triggeringBinder.getTriggeredStops().last();

        if (latestStop != null) {
            String prop = TourMLManager.getInstance().getProperty(latestStop, "poi_zone_id");
            LOG.debug("consumeInitialTrigger: load latest trigger: " + prop);
            consumeTrigger(prop);
        } else {
            LOG.debug("consumeInitialTrigger: no latest trigger");
        }
    }

    /**
     * Applies a zone trigger to the matching marker or map stop.
     *
     * @param triggerId
     * @return true if a marker or stop matched the trigger
     */
    protected boolean trigger(String triggerId) {
        LOG.debug("trigger: " + triggerId);

        // Worked out before lastTriggerId is cleared, so a repeat of the same zone can be told
        // apart and does not reopen its stop.
        final boolean alreadyTriggered = lastTriggerId != null
                && lastTriggerId.equals(triggerId);
        boolean triggerSuccess = false;
        // Cleared so that a trigger matching nothing leaves no zone pending.
        lastTriggerId = null;

        if (triggerId == null) {
            updateStateMarkers();
            return false;
        }

        if (getMarkers() != null) {
            // Every marker is checked, so if several share the zone id, the last match ends up as
            // markerTriggered and markerClicked.
            for (final Marker marker : getMarkers()) {
                final String markerTriggerId = TourMLManager.getInstance().getProperty(marker.stop, "poi_zone_id");
                if (triggerId.equalsIgnoreCase(markerTriggerId)) {
                    lastTriggerId = triggerId;
                    triggerSuccess = true;
                    markerTriggered = marker;
                    if (markerClicked == marker ||
                            autoFollow) {
                        updateViewPagerWhenTriggeringBle = true;
                    }
                    if (updateViewPagerWhenTriggeringBle) {
                        markerClicked = marker;
                        slidingPanelContent.updateContent(mTour, marker.stop, dataPersistence);
                    }
                    // Stops whose view is not "list item" are opened directly, except on a
                    // repeated trigger, and the panel goes back to the plain list; "list item"
                    // stops stay shown in the panel.
                    if (marker.stop != null && !marker.stop.getView().equalsIgnoreCase("list item")) {
                        if (!alreadyTriggered) {
                            openStop(marker.stop, true);
                        }
                        slidingPanelContent.updateContent(mTour, null, dataPersistence);
                    }
                    if (autoFollow) {
                        centerTo(marker.positionXY.x, marker.positionXY.y);
                    }
                }
            }
        }

        // Marker not found.
        // Check stops in POI list if a stop is associated to a marker with the
        // zone id.
        if (!triggerSuccess) {
            // Fallback when no marker matched: each map-view stop's assets with usage "marker"
            // point through poi_reference to another stop, and that stop's poi_zone_id is compared
            // with the trigger.
            final List<Stop> list = TourMLManager.getInstance().getStopsByView(mTour, "map");
            for (Stop stop : list) {
                final List<AssetRef> listMarkerRefs = stop.getAssetRefList();
                for (AssetRef refMarker : listMarkerRefs) {
                    if (!refMarker.getUsage().equals("marker"))
                        continue;
                    final Asset marker = TourMLManager.getInstance().getAsset(mTour, refMarker.getId());
                    if (marker == null)
                        continue;
                    final String markerIdRef = TourMLManager.getInstance().getProperty(marker, "poi_reference");
                    final Stop stopLinkedToMarker = TourMLManager.getInstance().getStopById(mTour, markerIdRef);
                    final String stopLinkedToMarkerTriggerId = TourMLManager.getInstance().getProperty(stopLinkedToMarker, "poi_zone_id");
                    if (triggerId.equalsIgnoreCase(stopLinkedToMarkerTriggerId)) {
                        lastTriggerId = triggerId;
                        triggerSuccess = true;
                        if (autoFollow) {
                            // Opens the stop for a new zone, or on a repeat if the previous
                            // fallback match did not open it, for example because autoFollow was
                            // off then.
                            if (!alreadyTriggered || !fallbackStopOpened) {
                                openStop(stop, true);
                            }
                            fallbackStopOpened = true;
                        } else {
                            fallbackStopOpened = false;
                            markerTriggered = null;
                        }
                    }
                }
            }
        }

        // Runs on every path that reaches here, matched or not, so the marker states reflect the
        // new markerTriggered and markerClicked.
        updateStateMarkers();

        return triggerSuccess;
    }

    private void onListItemClicked(Stop stop) {
        openStop(stop, false);
    }

    private void setupCenterUserButton(View rootView) {
        LOG.debug("setupCenterUserButton()");

        centerUserButton = rootView.findViewById(R.id.stop_mapbox_center_user_position);

        // Uses the tour's tour_color, else the theme's marker background color, with black as the
        // last default; the button background must be a GradientDrawable for the cast.
        Integer mapColor = TourMLManager.getInstance().getColorProperty(mTour, "tour_color");
        if (mapColor == null) {
            mapColor = ThemeManager.getInstance().getColor("theme_map_marker_bg_color", Color.BLACK);
        }
        ((GradientDrawable) centerUserButton.getBackground()).setColor(mapColor);
        centerUserButton.setOnClickListener(view -> enableAutoFollow());
        updateCenterUserButton();
    }

    protected void updateCenterUserButton() {
        LOG.debug("updateCenterUserButton()");

        // Shown only while following is off and a trigger is active, i.e. when there is something
        // to re-center on.
        centerUserButton.setVisibility(!autoFollow && lastTriggerId != null ? View.VISIBLE : View.GONE);
    }

    private void enableAutoFollow() {
        autoFollow = true;
        updateCenterUserButton();
        if (lastTriggerId != null) {
            // Replays the active trigger now that autoFollow is on, which re-centers the map and
            // lets the match take over the panel.
            trigger(lastTriggerId);
        }
    }

    /**
     * Prevent the view from automatically changing stops in case of Triggerings
     */
    private void disableAutoFollow() {
        autoFollow = false;
        updateCenterUserButton();
    }

    protected void initSlidingUpPanel(MapSlidingUpPanel panelContent, View rootView) {
        panelContent.initWith((SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout));
        panelContent.setPanelSlideListener(this);
        panelContent.setOnItemClickListener(this::onListItemClicked);
        panelContent.setHeaderHeight(getResources().getDimensionPixelSize(R.dimen.mapSlidingPanelHeaderHeight));
        panelContent.updateContent(mTour, null, dataPersistence);
    }

    protected void moveUp(View moveView, float slideOffset) {
        // Room for the views to travel is the full panel height minus the header; e.g. a 300px
        // panel with a 60px header gives 240px, so offset 0.5 puts the margin at 120px plus the
        // base margin.
        int availableSpace = getResources().getDimensionPixelSize(R.dimen.mapSlidingPanelHeight)
                - slidingPanelContent.getHeaderHeight();
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) moveView.getLayoutParams();
        lp.bottomMargin = (int) (slideOffset * availableSpace + floorSelectorDefaultBottomMargin);
        moveView.setLayoutParams(lp);
    }

    @Override
    protected void onMarkerClicked(Marker marker) {
        // Clicking the currently triggered marker turns following back on; any other marker turns
        // it off.
        if (marker == markerTriggered) {
            enableAutoFollow();
        } else {
            disableAutoFollow();
        }

        markerClicked = marker;
        updateViewPagerWhenTriggeringBle = markerClicked == markerTriggered;
        updateStateMarkers();

        if (marker.stop != null) {
            // "list item" stops are shown in the panel; any other stop is opened and the panel
            // goes back to the list.
            if (!marker.stop.getView().equalsIgnoreCase("list item")) {
                openStop(marker.stop, false);
                slidingPanelContent.updateContent(mTour, null, dataPersistence);
            } else {
                slidingPanelContent.updateContent(mTour, marker.stop, dataPersistence);
            }
        }
    }

    @Override
    protected boolean isMarkerClickable(Marker marker) {
        // Every marker is clickable and visible on this screen.
        return true;
    }

    @Override
    protected boolean isMarkerVisible(Marker marker) {
        return true;
    }
}
