/*
 * Shows a stop's map as a zoomable tiled image, with markers for the tour's stops and, on
 * georeferenced maps, the user's GPS position. onViewCreated records the stop in a local back
 * stack and asks DownloadManager for the stop's assets. When every asset is ready, displayMap runs
 * on the UI thread: it reads the map size and four GPS bounds, then loads the source record, whose
 * callback runs loadMapSrc. loadMapSrc sets up the tile view, the affine GPS-to-pixel transform,
 * the markers and the camera, then sets isMapLoaded. widthMap and heightMap must be final before
 * the transform is solved and markers are placed, because every coordinate conversion scales by
 * them.
 */
package com.aldenor.orpheodroidui.stop.map.tileview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.triggering.gps.GPSPosition;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.IBrateriaActionBar;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.stop.map.MapFragment;
import com.aldenor.orpheodroidui.stop.map.Marker;
import com.aldenor.orpheodroidui.stop.map.MarkerAuto;
import com.aldenor.orpheodroidui.stop.map.MarkerState;
import com.aldenor.orpheodroidui.stop.map.MarkerUserPosition;
import com.aldenor.orpheodroidui.stop.map.XYPosition;
import com.aldenor.orpheodroidutils.GPS;
import com.aldenor.orpheodroidutils.IO;
import com.qozix.tileview.widgets.ZoomPanLayout;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also acts as the floor selector's listener, so picking a floor opens that floor's stop through
 * openStop.
 */
public class StopMapFragment extends MapFragment implements FloorSelector.FloorSelectorListener {

    protected MyTileView tileView;
    protected FloorSelector floorSelector;
    /**
     * Three corners are enough because an affine transform is fixed by three points; the top-right
     * corner follows from them.
     */
    private GPSPosition mapCoordinatesBottomLeft, mapCoordinatesBottomRight, mapCoordinatesTopLeft;

    /**
     * Map pixels per metre along the bottom edge, given to every marker and the user marker; stays
     * 0 unless both bottom corners are known when the map loads.
     */
    double ratioMapPixelMeter;

    /**
     * Coefficients of x = affineLonX*lon + affineLatX*lat + affineOffsetX and y = affineLonY*lon +
     * affineLatY*lat + affineOffsetY, with y counted up from the bottom; set by recoverGPSparams.
     */
    private double affineLonX, affineLonY, affineLatX, affineLatY, affineOffsetX, affineOffsetY;
    /**
     * Stop ids shown in this fragment, most recent last; an id equal to the current last one is
     * not pushed again.
     */
    protected List<String> backStackStopIds = new ArrayList<>();

    /**
     * Full map size in pixels; 0 until read from the map source properties or ImageProperties.xml.
     */
    protected int widthMap = 0;
    protected int heightMap = 0;
    /**
     * Map pixel point the camera centres on in resetMapCamera; stays (0,0) until loadMapSrc
     * computes it.
     */
    PointF defaultAlignment = new PointF();

    protected boolean isMapLoaded = false;

    private MarkerUserPosition mUserMarker;

    /**
     * Smallest numeric stop code among placed markers; starts high so the first numeric code
     * replaces it.
     */
    private int poiCodeMin = 999999;

    /**
     * True only when all four bounds were present and parsed as doubles.
     */
    private boolean isGPSMap = false;

    /**
     * When the screen is touched (ie: displaying the map in a scrollable way), it is CRITIC to avoid re-centering the map.
     * IE: If I see my position and scroll back to the start POI, if every
     * updateUserPosition() centers on me because GPS position is quite accurate, then I will NEVER be able to see the start POI
     * However we still want to update the user position, hence the inits below
     */
    private long lastTimeScreenTouched; //so that we can count the time between each screen touch
    private static final long DO_NOT_CENTER_ON_USER_POSITION_DURING_MS = 5000L; //if we touched the screen in the X last millis, we do NOT center



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation or other configuration change re-centres the map on the default alignment,
        // with the 500 ms delay of the animated path.
        resetMapCamera(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A tile view still held from an earlier view is reset, and the full-map ImageView that
        // loadMapSrc puts at index 0 is removed so the next load does not stack a second one.
        if (this.tileView != null) {
            this.tileView.reset();

            if (this.tileView.getChildAt(0) instanceof ImageView) {
                this.tileView.removeViewAt(0);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.stop_map, container, false);
        // Only the tile view is bound here; the floor selector needs getView(), which is set only
        // after this method returns.
        tileView = (MyTileView) view.findViewById(R.id.stop_map_tileview);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initFloorSelector();


        LOG.debug("onCreateView StopMapFragment");
        LOG.debug("frag id : " + getId());

        if (this.mStop == null) {
            LOG.debug("StopMapFragment : stop is null");
        } else {
            // Pushes the current stop unless it is already on top, so re-creating the view for the
            // same stop keeps the stack unchanged.
            if (backStackStopIds.size() != 0) {
                if (!backStackStopIds.get(backStackStopIds.size() - 1).equals(this.mStop.getId())) {
                    backStackStopIds.add(this.mStop.getId());
                }
            } else
                backStackStopIds.add(this.mStop.getId());
        }


        /**
         * Assets downloading
         */
        DownloadManager.getInstance().downloadStopAssets(getActivity(), this.mTour, this.mStop, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onStartDownload() {
                StopMapFragment.this.LOG.debug("Download Started");
            }

            @Override
            public void onDownloadedAsset(DownloadAsset downloadAsset) {

            }

            // The map can be built only once every asset is on disk; the activity check skips the
            // display when the fragment has lost its activity before the download ends.
            @Override
            public void onDownloadedAllAssets() {
                StopMapFragment.this.LOG.debug("Map assets are ready");


                Activity activity = StopMapFragment.this.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> displayMap());
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.tileView != null) {
            this.tileView.resume();
        }
        // Marker states and visibility are re-evaluated on each resume, since visited stops may
        // have changed meanwhile.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.tileView != null) {
            tileView.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.tileView != null) {
            // Nulling the field turns runnables already posted by centerTo, resetMapCamera and
            // refresh into no-ops.
            this.tileView.destroy();
            this.tileView = null;
        }
    }

    @Override
    public void refresh() {

        updateActionBar();

        LOG.debug("refresh MapView");

        if (markers != null) {
            for (Marker m : markers) {
                // Each marker's look follows shouldAppearVisited and its visibility follows
                // isMarkerVisible; types other than MarkerAuto and MarkerState keep their state.
                if (shouldAppearVisited(m)) {
                    if (m instanceof MarkerAuto)
                        ((MarkerAuto) m).setStateAlreadyVisited();
                    else if (m instanceof MarkerState)
                        ((MarkerState) m).setStateAlreadyVisited();
                } else {
                    if (m instanceof MarkerAuto)
                        ((MarkerAuto) m).setStateNormal();
                    else if (m instanceof MarkerState)
                        ((MarkerState) m).setStateNormal();
                }

                m.setVisibility(isMarkerVisible(m) ? View.VISIBLE : View.GONE);
            }

        }
        // isAdded guards getResources; the layout request is posted, even with zero delay, so it
        // runs after the current work on the view's thread.
        if (isAdded() && getResources().getBoolean(R.bool.menu_force_fragments_redraw_layout)) {
            if (this.tileView != null) {
                final int delay = 0;
                this.tileView.postDelayed(() -> {
                    if (this.tileView != null) {
                        this.tileView.requestLayout();
                    }
                }, delay);
            }
        }
    }

    /**
     * Markers without a stop never look visited. With chaining, every visited stop except the
     * latest looks visited; otherwise the app-wide set of played stop ids decides.
     */
    protected boolean shouldAppearVisited(Marker m) {
        if (m.stop == null) {
            return false;
        }
        if (ScenarioManager.hasChaining(this.mTour)) {
            return ! ScenarioManager.isLatestVisited(getContext(), mTour, m.stop.getId(), markers);
        } else {
            return BrateriaApplication.alreadyPlayedStopIds.contains(m.stop.getId());
        }
    }

    /**
     * With chaining only stops already visited are shown; without it every marker is shown.
     */
    protected boolean isMarkerVisible(Marker m) {
        if (m.stop != null && ScenarioManager.hasChaining(mTour)) {
            return ScenarioManager.isVisited(getContext(), mTour.getId(), m.stop.getId());
        }
        return true;
    }

    /**
     * With chaining only the latest visited stop can be opened; callers must pass a marker whose
     * stop is not null, as onMarkerClicked ensures.
     */
    protected boolean isMarkerClickable(Marker m) {
        if (ScenarioManager.hasChaining(mTour)) {
            return ScenarioManager.isLatestVisited(getContext(), mTour, m.stop.getId(), markers);
        }
        return true;
    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();
        // The action bar is changed only while this fragment is the current one in the menu
        // activity.
        if (getMenuActivityCallback() != null && getMenuActivityCallback().isCurrentFragment(this)) {
            IBrateriaActionBar actionBar = getMenuActivityCallback().getBrateriaActionBar();


            // With one stop or none on the stack, back finishes the activity, unless it is the
            // task root, where back is hidden.
            if (backStackStopIds.size() <= 1) {
                if (!getActivity().isTaskRoot()) {

                    actionBar.displayBack(true);
                    actionBar.setOnClickBackListener(v -> getActivity().finish());
                } else {
                   actionBar.displayBack(false);
                }
            } else {
            	// With several stops and no floors, back pops the top id and reopens the one
            	// below; for stack [A, B] it removes B and opens A. When floors exist the back
            	// button is left as it is.
            	if (floorSelector.getSize() == 0) {

                    actionBar.displayBack(true);
                    actionBar.setOnClickBackListener(v -> {
                        String prevStopId = backStackStopIds.get(backStackStopIds.size() - 2);
                        backStackStopIds.remove(backStackStopIds.size() - 1);
                        openStop(prevStopId, false);
                    });
                }

            }

        }
    }

    private void initFloorSelector() {
        // Must run after the view exists; updateActionBar reads floorSelector, so it relies on
        // this having run.
        floorSelector = getView().findViewById(R.id.stop_map_floor_selector);
        floorSelector.setStop(mTour, mStop);
        floorSelector.setListener(this);
    }

    @Override
    public void onFloorClicked(Stop floor) {
        openStop(floor, false);
    }

    @Override
    public int preferredScreenOrientation() {
        // Any orientation the user allows is accepted; onConfigurationChanged re-centres after
        // each rotation.
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    @Override
    public void clear() {

    }

    /**
     *  Reads the map size and GPS bounds of the stop, then loads the map source
     */
    private void displayMap() {

        // map_width and map_height come from the stop's "map" source and are parsed with
        // Integer.parseInt, so they must be plain integers; ImageProperties.xml can override them
        // later.
        Source tmlSource = TourMLManager.getInstance().getSource(mTour, mStop, "map");

        if (tmlSource != null && tmlSource.getPropertySet() != null) {
            for (Property prop : tmlSource.getPropertySet().getList()) {
                if (prop.getName().equals("map_width")) {
                    widthMap = Integer.parseInt(prop.getProperty());
                } else if (prop.getName().equals("map_height")) {
                    heightMap = Integer.parseInt(prop.getProperty());
                }
            }
        }

        String bound_north_east_latitude = null;
        String bound_north_east_longitude = null;
        String bound_south_west_latitude = null;
        String bound_south_west_longitude = null;

        // Bound names are matched ignoring case; if a name appears twice, the last value wins.
        if (mStop != null && mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
            for (Property prop : mStop.getPropertySet().getList()) {
                if (prop.getName().equalsIgnoreCase("bound_north_east_latitude")) {
                    bound_north_east_latitude = (prop.getProperty());
                } else if (prop.getName().equalsIgnoreCase("bound_north_east_longitude")) {
                    bound_north_east_longitude = (prop.getProperty());
                } else if (prop.getName().equalsIgnoreCase("bound_south_west_latitude")) {
                    bound_south_west_latitude = (prop.getProperty());
                } else if (prop.getName().equalsIgnoreCase("bound_south_west_longitude")) {
                    bound_south_west_longitude = (prop.getProperty());
                }
            }
        }

        /*
         * If all four bounds are given, the map is georeferenced
         */
        if (bound_north_east_latitude != null && bound_north_east_longitude != null && bound_south_west_latitude != null && bound_south_west_longitude != null) {

            try {
                // GPSPosition takes longitude first. Bottom-left is (SW lon, SW lat), top-left (SW
                // lon, NE lat), bottom-right (NE lon, SW lat). isGPSMap becomes true only if all
                // four values parse.
                mapCoordinatesBottomLeft = new GPSPosition(Double.parseDouble(bound_south_west_longitude), Double.parseDouble(bound_south_west_latitude));
                mapCoordinatesTopLeft = new GPSPosition(Double.parseDouble(bound_south_west_longitude), Double.parseDouble(bound_north_east_latitude));
                mapCoordinatesBottomRight = new GPSPosition(Double.parseDouble(bound_north_east_longitude), Double.parseDouble(bound_south_west_latitude));
                isGPSMap = true;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }


        if (tmlSource != null) {

            // The source record is loaded asynchronously, so the tile view is set up only in the
            // callback, through loadMapSrc.
            dataPersistence.getSourceByUri(tmlSource.getUri(), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB srcDB) {
                    loadMapSrc(srcDB);
                }
            });
        }
    }

    protected void loadMapSrc(SourceDB srcDB) {
        if (srcDB != null && srcDB.getFilePath() != null) {
            /**
             * Map creation
             */
            final String assetMapPath =  srcDB.getFilePath().replace("assets", "zips").replace(".zip","")+"/";

            LOG.debug("assetMapPath " +assetMapPath);

            // If the file cannot be read the text stays empty, no pattern matches, and the sizes
            // from displayMap are kept.
            String ImageProperties = "";
            try {
                ImageProperties = IO.readFromFile(assetMapPath + "ImageProperties.xml");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reads WIDTH and HEIGHT from ImageProperties.xml, and these override any map_width or
            // map_height read in displayMap(). If the attribute is absent, that value is kept.
            Pattern p = Pattern.compile("WIDTH=('|\")[0-9]*('|\")");
            Matcher m = p.matcher(ImageProperties);
            // For text containing WIDTH="4096" the first pattern finds WIDTH="4096" and the digit
            // pattern gives 4096; an empty value such as WIDTH="" yields no digits and keeps the
            // old width.
            String match = m.find() ? m.group(0) : "";

            p = Pattern.compile("[0-9]+");
            m = p.matcher(match);

            while (m.find()) {

                widthMap = Integer.parseInt(m.group());
            }

            p = Pattern.compile("HEIGHT=('|\")[0-9]*('|\")");
            m = p.matcher(ImageProperties);
            match = m.find() ? m.group(0) : "";

            p = Pattern.compile("[0-9]+");
            m = p.matcher(match);

            while (m.find()) {

                heightMap = Integer.parseInt(m.group());

            }

            LOG.debug("widthMap " + widthMap);
            LOG.debug("heightMap " + heightMap);


            // The whole map in one image, "0-0-0.jpg", sits at index 0 behind the tiles and shows
            // while tiles load.
            final ImageView mapImageView = new ImageView(getActivity());


            // Background colour comes from the stop's map_bg_color, then the theme's colour, then
            // white.
            Integer defaultBackgroundColor = TourMLManager.getInstance().getColorProperty(this.mStop, "map_bg_color");
            if (defaultBackgroundColor == null) {
                defaultBackgroundColor = ThemeManager.getInstance().getColor("theme_map_bg_color", Color.WHITE);
            }
            tileView.setBackgroundColor(defaultBackgroundColor);
            mapImageView.setBackgroundColor(defaultBackgroundColor);
            Picasso.get().load(new File(assetMapPath  + "0-0-0.jpg")).into(mapImageView);

            tileView.addView(mapImageView, 0);


            // Sets the base size that the detail level scales below refer to.
            tileView.setSize(widthMap, heightMap);


            /**
             * Creations of the different tiles at the different zooms/levels
             */

            this.tileView.setBitmapProvider((tile, context) -> {
    			// Tile data is the pattern given to addDetailLevel; "%d-%d" becomes column-row, so
    			// column 2, row 5 of ".../3-%d-%d.jpg" loads ".../3-2-5.jpg". Tiles load
    			// synchronously as RGB_565 with no memory cache; on an IOException the tile gets
    			// null.
    			String fileName = tile.getData().toString().replace("%d-%d", tile.getColumn()+"-"+tile.getRow());

            	try {
            		return Picasso.get().load(new File(fileName)).config(Bitmap.Config.RGB_565).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).get();
            	} catch (IOException e) {
					return null;
				}
            });

            // Number of halvings needed to fit the larger side in one 256-pixel tile,
            // ceil(log2(ceil(max/256))): 4096 gives 16 tiles and level 4, 5000 gives 20 and level
            // 5, 256 or less gives 0. A size of 0 makes the log -Infinity, the cast gives
            // Integer.MIN_VALUE and no level is added.
            int levelOfDetails = (int) Math.ceil(Math.log10(Math.ceil(Math.max((float) widthMap, (float) heightMap) / 256)) / Math.log10(2));

            float scaleDetailLevels = 1;

            // The highest-numbered folder prefix is full scale and each lower one halves it; with
            // level 4 the prefixes 4,3,2,1,0 get scales 1, 0.5, 0.25, 0.125 and 0.0625.
            for (int i = levelOfDetails; i >= 0; i--) {
                LOG.debug("addDetailLevel " + assetMapPath + i + "-%d-%d.jpg  (scale : " + (1f / scaleDetailLevels)+ ")");
                this.tileView.addDetailLevel(1f / scaleDetailLevels, assetMapPath + i + "-%d-%d.jpg");
                scaleDetailLevels = scaleDetailLevels * 2;
            }

            LOG.debug("levelOfDetails " + levelOfDetails);
            
            tileView.setTransitionsEnabled(false);
            tileView.setShouldRenderWhilePanning(true);

            // The transform needs widthMap and heightMap, which are final by this point; failures
            // are only logged and leave the coefficients unchanged.
            if (isGPSMap) {
                try {
                    recoverGPSparams();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (mapCoordinatesBottomRight != null && mapCoordinatesBottomLeft != null) {
                try {
                    // Example: a bottom edge 500 m long on a 2000-pixel-wide map gives 4 pixels
                    // per metre.
                    double bottomEdgeMeters = GPS.gps2m(mapCoordinatesBottomRight.getLatitude(), mapCoordinatesBottomRight.getLongitude(), mapCoordinatesBottomLeft.getLatitude(), mapCoordinatesBottomLeft.getLongitude());

                    ratioMapPixelMeter = (widthMap / bottomEdgeMeters);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // Clearing the marker layout and removing each marker first keeps markers from
            // doubling when the map is loaded again; each marker gets the pixel-per-metre ratio
            // before it is placed.
            tileView.getMarkerLayout().removeAllViews();

            if (markers != null) {

                for (Marker marker : markers) {

                    marker.setRatioMapPixelMeter(StopMapFragment.this.ratioMapPixelMeter);

                    tileView.removeMarker(marker);
                }
                for (Marker marker : markers) {
                    addMarker(marker);
                }

            }


            LOG.debug("bitmap levelOfDetails " + levelOfDetails);


            tileView.setScaleLimits(0f, 2f);


            // "fill" or no map_zoom property gives FILL, "fit" gives FIT_CENTER, and any other
            // value leaves the minimum scale mode unchanged.
            String property = TourMLManager.getInstance().getProperty(mStop, "map_zoom");
            if (property != null) {
                if (property.equalsIgnoreCase("fill")) {
                    tileView.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FILL);
                } else if (property.equalsIgnoreCase("fit")) {

                    tileView.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FIT_CENTER);
                }
            } else {
                tileView.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FILL);
            }

            // Marker sizes follow the zoom; the user marker is resized inside the loop, so it is
            // not resized when there are no markers.
            tileView.registerForScaleChanged((newScale, oldscale) -> {

                if (markers != null) {
                    for (Marker marker : markers) {
                        marker.updateSize(newScale);

                        if (mUserMarker != null) {
                            mUserMarker.updateSize(newScale);
                        }
                    }
                }
            });


            // Only stamps the touch time that updateUserPosition checks; returning false leaves
            // panning and zooming to the tile view.
            this.tileView.setOnTouchListener((v, event) -> {
                lastTimeScreenTouched = System.currentTimeMillis();
                return false;
            });

            String firstAlignX = TourMLManager.getInstance().getProperty(mStop, "map_default_align_x");
            if (firstAlignX == null) {
                firstAlignX = "";
            }
            String firstAlignY = TourMLManager.getInstance().getProperty(mStop, "map_default_align_y");
            if (firstAlignY == null) {
                firstAlignY = "";
            }
            // Alignment is given in percent; if either value is missing or not a number, the map
            // centre (50, 50) is used. x=25, y=75 on a 2000x1000 map gives pixel (500, 250).
            try {
                float alignXpercent = Float.parseFloat(firstAlignX);
                float alignYpercent = Float.parseFloat(firstAlignY);
                this.defaultAlignment = this.xyPositionToMapPosition(new XYPosition(alignXpercent, alignYpercent));
            } catch (NumberFormatException nfe) {
                this.defaultAlignment = this.xyPositionToMapPosition(new XYPosition(50D, 50D));
            }
            // Runs after defaultAlignment is set, since the camera centres on it.
            resetMapCamera(false);

            



            int microsIcon = Color.BLUE;

            // The user marker uses the theme's colour if one is set, otherwise blue.
            if (ThemeManager.getInstance().getProperty("theme_map_user_position_bg_color") != null) {
                microsIcon = ThemeManager.getInstance().getProperty("theme_map_user_position_bg_color");
            }

            mUserMarker = new MarkerUserPosition(getActivity(), microsIcon);
            mUserMarker.setRatioMapPixelMeter(ratioMapPixelMeter);

            /**
             * Map and markers are loaded
             */
            this.isMapLoaded = true;
            onMapLoaded();

            // Called again so the back button reflects the stack once the map is built.
            updateActionBar();
        } else {

            LOG.debug("MAP IS NULL ");
        }
    }
    
    private void addMarker(final Marker marker) {
        if (marker instanceof MarkerState) {
            ((MarkerState) marker).setStateNormal();
        }
        marker.setOnClickListener(v -> {
            onMarkerClicked((Marker) v);
        });
        // Switches a MarkerState to its visited look while pressed and back to normal on release;
        // multi-touch events are skipped, and returning false lets the click listener still fire.
        marker.setOnTouchListener((v, event) -> {

            if (event.getPointerCount() > 1) {
                return false;
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                if (marker instanceof MarkerState) {
                    ((MarkerState) marker).setStateAlreadyVisited();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (marker instanceof MarkerState) {
                    ((MarkerState) marker).setStateNormal();
                }
            }
            return false;
        });
        // Percent positions win over GPS ones; GPS positions go through the affine transform on
        // georeferenced maps and are used as raw pixels otherwise.
        double pointX = 0;
        double pointY = 0;
        if (marker.positionXY != null) {
            PointF center = xyPositionToMapPosition(marker.positionXY);
            pointX = center.x;
            pointY = center.y;
        } else if (marker.positionGPS != null) {
            Point center = getXYPositionFromGPSposition(marker.positionGPS);
            pointX = center.x;
            pointY = center.y;
        }
        // A point with 0 on either axis is treated as having no position, so the marker is not
        // placed.
        if (pointX != 0 && pointY != 0) {

            tileView.addMarker(marker, (pointX - marker.getWidth() / 2.0f), (pointY - marker.getHeight() / 2.0f), -0.5f, -0.5f);
            marker.updateSize(1.0f);
            // positionXY now holds map pixels rather than percentages.
            marker.positionXY = new XYPosition(pointX, pointY);
           
            try {
            	// Codes that are null or not numbers are skipped by the empty catch and do not
            	// change poiCodeMin.
            	if (Integer.parseInt(marker.stopCode)  <= poiCodeMin) {
            		poiCodeMin = Integer.parseInt(marker.stopCode);
            	}
            } catch (Exception e) {
            }
        }
    }

    /**
     * Percent to pixels with y measured from the bottom of the map: (10, 20) on a 2000x1000 map
     * gives (200, 800), and (50, 50) gives (1000, 500).
     */
    private PointF xyPositionToMapPosition(XYPosition xyPosition) {
        PointF point = new PointF();
        point.x = ((float) xyPosition.x * StopMapFragment.this.widthMap) / 100f;
        point.y = StopMapFragment.this.heightMap - (((float) xyPosition.y * StopMapFragment.this.heightMap) / 100f);
        return point;
    }


    protected void onMarkerClicked(Marker marker) {

        if (marker.stop != null) {
            if (isMarkerClickable(marker)) {
                LOG.debug("open stop " + marker.stop.getTitle());
                openStop(marker.stop, false);
            }
        } else {
            // Markers without a stop show an error message instead of opening anything.
            BrateriaApplication.displayMessage(getContext(), "ERROR", "Stop is null");
        }
    }

    @Override
    public void updateUserPosition(double longitude, double latitude, double altitude, float accuracy) {

        // Fixes are ignored until the map, transform and user marker are ready, and always on maps
        // without GPS bounds.
        if(this.isMapLoaded && this.tileView != null && this.mUserMarker != null && this.isGPSMap) {
            tileView.post(() -> {

                GPSPosition userPosition = new GPSPosition(longitude, latitude);
                Point posXY = getXYPositionFromGPSposition(userPosition);

                if (getResources().getBoolean(R.bool.gps_display_circle_accuracy)) {
                    mUserMarker.setAccuracy(accuracy); //display a circle around the pin
                }

                // The marker is removed and added again to move it; the work is posted to the tile
                // view's thread.
                this.tileView.removeMarker(this.mUserMarker);
                this.tileView.addMarker(this.mUserMarker, posXY.x, posXY.y, -0.5f, -0.5f);
                mUserMarker.updateSize(1.0f);
                mUserMarker.positionGPS = userPosition;

                LOG.debug("posXY.x " + posXY.x);
                LOG.debug("posXY.y " + posXY.y);

                final long deltaTime = (System.currentTimeMillis() - lastTimeScreenTouched);

                // A touch in the last 5000 ms blocks centring: touched 3 s ago skips it, 6 s ago
                // centres. The marker still moves.
                if (deltaTime < DO_NOT_CENTER_ON_USER_POSITION_DURING_MS) {
                    return;
                }

                // Only positions with both pixel coordinates above 0 are centred on.
                if (posXY.x > 0 && posXY.y > 0) {
                    centerTo(posXY.x, posXY.y);
                }

            });
        }
    }



    private Point getXYPositionFromGPSposition(GPSPosition gpsPosition) {
        if (isGPSMap) {
            return applyAffineTransform(gpsPosition);
        } else {
            // Without bounds, longitude and latitude are truncated to ints and used directly as
            // pixel x and y.
            return new Point((int) gpsPosition.getLongitude(), (int) gpsPosition.getLatitude());
        }
    }

    private Point applyAffineTransform(GPSPosition gpsPosition) {
        int x = (int) (affineLonX * gpsPosition.getLongitude() + affineLatX * gpsPosition.getLatitude() + affineOffsetX);
        int y = (int) (affineLonY * gpsPosition.getLongitude() + affineLatY * gpsPosition.getLatitude() + affineOffsetY);
        // The coefficients give y counted up from the bottom, so it is flipped into view
        // coordinates.
        return new Point(x, heightMap - y);
    }

    /**
     * Solves the affine map that sends bottom-left to (0,0), top-left to (0,height) and
     * bottom-right to (width,0), in bottom-up pixels. Example: SW (0,0), NE (2,1) on 2000x1000
     * gives 1000 px per degree on each axis, so (lon 1, lat 0.5) maps to (1000, 500).
     */
    private void recoverGPSparams() {

        GPSPosition points[] = new GPSPosition[3];
        points[0] = mapCoordinatesBottomLeft;
        points[1] = mapCoordinatesTopLeft;
        points[2] = mapCoordinatesBottomRight;

        GPSPosition geoReferencePosSrc[] = new GPSPosition[3];
        if (points[0] != null && points[1] != null && points[2] != null) {
            geoReferencePosSrc[0] = points[0];
            geoReferencePosSrc[1] = points[1];
            geoReferencePosSrc[2] = points[2];

            // Reciprocal of the determinant of rows (lon, lat, 1) for the three corners; res holds
            // the adjugate, so res times det is the inverse matrix. Bounds with equal latitudes or
            // longitudes make the determinant 0 and det infinite.
            double det = 1 / (geoReferencePosSrc[0].getLongitude() * (geoReferencePosSrc[1].getLatitude() - geoReferencePosSrc[2].getLatitude())
                    - geoReferencePosSrc[0].getLatitude() * (geoReferencePosSrc[1].getLongitude() - geoReferencePosSrc[2].getLongitude())
                    + (geoReferencePosSrc[1].getLongitude() * geoReferencePosSrc[2].getLatitude() - geoReferencePosSrc[2].getLongitude() * geoReferencePosSrc[1].getLatitude()));
            double[] res = new double[9];
            res[0] = geoReferencePosSrc[1].getLatitude() - geoReferencePosSrc[2].getLatitude();
            res[1] = geoReferencePosSrc[2].getLatitude() - geoReferencePosSrc[0].getLatitude();
            res[2] = geoReferencePosSrc[0].getLatitude() - geoReferencePosSrc[1].getLatitude();

            res[3] = geoReferencePosSrc[2].getLongitude() - geoReferencePosSrc[1].getLongitude();
            res[4] = geoReferencePosSrc[0].getLongitude() - geoReferencePosSrc[2].getLongitude();
            res[5] = geoReferencePosSrc[1].getLongitude() - geoReferencePosSrc[0].getLongitude();

            res[6] = geoReferencePosSrc[1].getLongitude() * geoReferencePosSrc[2].getLatitude() - geoReferencePosSrc[1].getLatitude() * geoReferencePosSrc[2].getLongitude();
            res[7] = geoReferencePosSrc[0].getLatitude() * geoReferencePosSrc[2].getLongitude() - geoReferencePosSrc[0].getLongitude() * geoReferencePosSrc[2].getLatitude();
            res[8] = geoReferencePosSrc[0].getLongitude() * geoReferencePosSrc[1].getLatitude() - geoReferencePosSrc[0].getLatitude() * geoReferencePosSrc[1].getLongitude();

            for (int i = 0; i < 9; i++) {
                res[i] = det * res[i];
            }
            // Width multiplies the column that gives x = width only at the bottom-right corner;
            // height multiplies the one that gives y = height only at the top-left corner.
            affineLonX = res[2] * widthMap;
            affineLonY = res[1] * heightMap;

            affineLatX = res[5] * widthMap;
            affineLatY = res[4] * heightMap;

            affineOffsetX = res[8] * widthMap;
            affineOffsetY = res[7] * heightMap;

        }
    }

    protected void centerTo(double x, double y) {
        if (this.tileView != null) {
            // Posted so it runs after pending layout; the second null check covers a view
            // destroyed before the runnable runs.
            tileView.post(() -> {
                if (StopMapFragment.this.tileView != null) {
                    StopMapFragment.this.tileView.scrollToAndCenter(x, y);
                }
            });
        }
    }


    protected void resetMapCamera(boolean animated) {
        if(this.tileView == null) {
            return;
        }

        // Zooms out as far as the scale limits and minimum scale mode allow, then centres on
        // defaultAlignment.
        this.tileView.post(() -> {


            if (tileView != null) {
                tileView.setScale(0f); //first rollback to 0 camera
            }
        });

        final int delay = animated ? 500 : 0;

        // The centring goes through a Handler after 0 or 500 ms, queued behind the scale reset
        // posted above.
        new Handler().postDelayed(() -> {
            centerTo(defaultAlignment.x, defaultAlignment.y); //then center on the default alignment
        }, delay);
    }


    /**
     * Hook run once the map and markers are loaded; empty here.
     */
    protected void onMapLoaded() {
    }
}
