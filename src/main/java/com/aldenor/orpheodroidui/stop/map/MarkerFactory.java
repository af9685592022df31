/*
 * Builds map markers for a tour from marker asset references and fills each one from the asset's
 * TourML properties and sources. makeMarker picks a self-drawn MarkerAuto when the asset has no
 * sources and an image-based MarkerState otherwise. makeMapboxMarker stores the source URIs as
 * bitmap keys on a MarkerMapbox. Both then go through initMarker, which reads the position and
 * stop link and hands off to the type-specific setup. Images load through loadMarkerImage, and a
 * boolean resource read once at construction picks one of two loading paths. The context is held
 * weakly, so each entry point checks it first.
 */
package com.aldenor.orpheodroidui.stop.map;

import android.content.Context;
import android.graphics.Bitmap;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.PropertySet;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.triggering.gps.GPSPosition;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.lang.ref.WeakReference;
import java.util.List;

public class MarkerFactory {

    protected IDataPersistence dataPersistence;
    /**
     * Holds the application context weakly. Once it is cleared, both make methods return null and
     * the scaled image path drops its result.
     */
    protected WeakReference<Context> contextWeak;
    /**
     * Read once from resources in the constructor. True sends image loading through
     * AssetPresenter; false loads the source file and scales it directly.
     */
    private final boolean markerUseOldScale;

    public MarkerFactory(IDataPersistence dataPersistence, Context context) {
        this.dataPersistence = dataPersistence;
        this.contextWeak = new WeakReference<>(context.getApplicationContext());
        markerUseOldScale = context.getResources().getBoolean(R.bool.map_marker_use_old_scale);
    }

    /**
     * Returns null when the context is gone, when the reference's usage is not exactly "marker",
     * or when the tour has no asset for its id. An asset with a null or empty source list has no
     * images, so it gets a MarkerAuto. Any source makes it a MarkerState, which needs at least the
     * first source for its normal image.
     */
    public Marker makeMarker(Tour tour, AssetRef assetRef) {

        if ((contextWeak.get() != null) && assetRef.getUsage().equals("marker")) {

            Asset asset = TourMLManager.getInstance().getAsset(tour, assetRef.getId());
            if (asset == null) {
                return null;
            }
            Marker marker;

            List<Source> sourceList = asset.getSourceList();
            if ((sourceList == null) || (sourceList.size() <= 0)) {
                marker = new MarkerAuto(contextWeak.get());
            } else {
                marker = new MarkerState(contextWeak.get());
            }
            initMarker(marker, asset, tour);
            return marker;
        }
        return null;
    }

    /**
     * Follows the same null rules as makeMarker. Sources map by position: 0 normal, 1 focus, 2
     * focus-near, 3 near. For example, two sources set only the normal and focus keys. This method
     * itself stores only URIs as keys.
     */
    public MarkerMapbox makeMapboxMarker(Tour tour, AssetRef assetRef) {

        if ((contextWeak.get() != null) && assetRef.getUsage().equals("marker")) {

            Asset asset = TourMLManager.getInstance().getAsset(tour, assetRef.getId());
            if (asset == null) {
                return null;
            }
            MarkerMapbox marker = new MarkerMapbox(contextWeak.get());
            marker.setAsset(asset);

            List<Source> sourceList = asset.getSourceList();
            if (sourceList != null && !sourceList.isEmpty()) {
                if (sourceList.size() > 3)
                    marker.setNearBitmapKey(sourceList.get(3).getUri());
                if (sourceList.size() > 2)
                    marker.setFocusNearBitmapKey(sourceList.get(2).getUri());
                if (sourceList.size() > 1)
                    marker.setFocusBitmapKey(sourceList.get(1).getUri());
                marker.setNormalBitmapKey(sourceList.get(0).getUri());
            }

            String assetTitle = TourMLManager.getInstance().getProperty(asset, "title");
            if (assetTitle != null) marker.setTitle(assetTitle);

            initMarker(marker, asset, tour);
            return marker;
        }
        return null;
    }

    /**
     * Scans the properties once, so a later property of the same name overwrites an earlier one,
     * and unknown names are ignored. Each property name must be non-null, because switching on a
     * null String throws. If the property set or its list is null, nothing is done, including the
     * type-specific setup.
     */
    protected void initMarker(Marker marker, Asset asset, Tour tour) {

        PropertySet propertySet = asset.getPropertySet();
        if ((propertySet != null) && (propertySet.getList() != null)) {

            Double longitude = null;
            Double latitude = null;
            Double x = null;
            Double y = null;

            Property p;
            for (int i = 0; i < propertySet.getList().size(); i++) {
                p = propertySet.getList().get(i);
                switch (p.getName()) {
                    // A value that fails to parse is logged and left null, so the coordinate pair
                    // below stays incomplete and no position is set.
                    case "latitude":
                        try {
                            latitude = Double.parseDouble(p.getProperty());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "longitude":
                        try {
                            longitude = Double.parseDouble(p.getProperty());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "x":
                        try {
                            x = Double.parseDouble(p.getProperty());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "y":
                        try {
                            y = Double.parseDouble(p.getProperty());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Links the marker to the referenced stop. The stop's keycode replaces
                    // stopCode only when present, so a stop without one keeps any earlier code.
                    case "poi_reference":
                        marker.stop = TourMLManager.getInstance().getStopById(tour, p.getProperty());
                        String stopCode = TourMLManager.getInstance().getProperty(marker.stop, "keycode");
                        if (stopCode != null) {
                            marker.stopCode = stopCode;
                        }
                        break;
                }
            }
            // Both halves are required: with latitude "48.5" and no longitude, positionGPS stays
            // unset. GPSPosition takes longitude first.
            if ((longitude != null) && (latitude != null)) {
                marker.positionGPS = new GPSPosition(longitude, latitude);
            }
            if ((x != null) && (y != null)) {
                marker.positionXY = new XYPosition(x, y);
            }

            // Runs after the loop because initMarkerAuto reads marker.stop for its colours. Any
            // other Marker type gets no further setup here.
            if (marker instanceof MarkerAuto) {
                initMarkerAuto((MarkerAuto) marker, asset, tour);
            } else if (marker instanceof MarkerState) {
                initMarkerState((MarkerState) marker, asset, tour);
            }
        }
    }

    /**
     * Expects a non-empty source list, which makeMarker ensures for MarkerState, because index 0
     * is read without a size check. image_size_auto is parsed as a boolean and applied only when
     * present. Each image is requested by its source index, and its setter runs when that load
     * reports back.
     */
    protected void initMarkerState(MarkerState markerState, Asset asset, Tour tour) {

        String assetTitle = TourMLManager.getInstance().getProperty(asset, "image_size_auto");
        if (assetTitle != null) {
            markerState.setSizeAuto(Boolean.parseBoolean(assetTitle));
        }
        List<Source> sourceList = asset.getSourceList();

        if (sourceList.size() > 3) {
            loadMarkerImage(sourceList.get(3).getUri(), markerState::setImageNear);
        }
        if (sourceList.size() > 2) {
            loadMarkerImage(sourceList.get(2).getUri(), markerState::setImageFocusNear);
        }
        if (sourceList.size() > 1) {
            loadMarkerImage(sourceList.get(1).getUri(), markerState::setImageFocus);
        }
        loadMarkerImage(sourceList.get(0).getUri(), markerState::setImageNormal);
    }

    protected void initMarkerAuto(MarkerAuto markerAuto, Asset asset, Tour tour) {

        // Both colours come from the linked stop, so they depend on a poi_reference property. They
        // are passed on even when null.
        Integer defaultColor = TourMLManager.getInstance().getColorProperty(markerAuto.stop, "poi_marker_color");
        markerAuto.setDefaultBgColor(defaultColor);
        Integer visitedColor = TourMLManager.getInstance().getColorProperty(markerAuto.stop, "poi_visited_marker_color");
        markerAuto.setVisitedBgColor(visitedColor);

        String assetTitle = TourMLManager.getInstance().getProperty(asset, "title");
        if (assetTitle != null) {
            markerAuto.setTitle(assetTitle);
        }

        // Applied last, once the colours and title are in place.
        markerAuto.setStateNormal();
    }

    /**
     * The old-scale path hands the URI and current context to AssetPresenter. The other path
     * resolves the URI to a stored file and builds a display-scaled bitmap with ImageFactory.
     */
    private void loadMarkerImage(String uri, AssetPresenter.BitmapHandler bitmapHandler) {
        if (markerUseOldScale) {
            AssetPresenter.INSTANCE.loadBitmap(dataPersistence, contextWeak.get(), uri, bitmapHandler);
        } else {
            // Load the source file and scale it for the current display
            dataPersistence.getSourceByUri(uri, new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB sourceDB) {
                    // The context is checked again inside the callback. If it has been cleared, no
                    // bitmap is built and the handler is not called.
                    if (contextWeak.get() == null) return;
                    Bitmap newBitmap = ImageFactory.createScaledBitmapFromFilePath(contextWeak.get(), sourceDB.getFilePath());
                    bitmapHandler.onBitmapLoaded(newBitmap);
                }
            });
        }
    }

}
