/*
 * Parses a GeoJSON string on a background thread into map coordinates and, back on the UI thread,
 * draws them as one polyline on the given map. The constructor reads the line colour and width
 * from resources up front. doInBackground returns the points of the first feature's geometry when
 * it is a LineString. onPostExecute adds a polyline only when at least one point was parsed.
 */
package com.aldenor.orpheodroidui.stop.map.mapbox;

import android.content.Context;
import android.os.AsyncTask;
import android.util.TypedValue;

import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.aldenor.orpheodroidui.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AsyncTask to parse GeoJSON data, take the LineString of its first
 * feature and then add the corresponding
 * {@link com.mapbox.mapboxsdk.annotations.Polyline}
 * to the passed in {@link MapboxMap}
 */
public class DrawGeoJsonTask extends AsyncTask<String, Void, List<LatLng>> {

    private static final Logger LOG = LoggerFactory.getLogger(DrawGeoJsonTask.class);

    private final MapboxMap mapboxMap;
    private final int lineColor;
    private final float lineWidth;

    DrawGeoJsonTask(Context context, MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        this.lineColor = context.getResources().getColor(R.color.mapbox_geojson_line);
        TypedValue value = new TypedValue();
        // Passing true resolves references to other resources before the value is read.
        context.getResources().getValue(R.dimen.mapbox_geojson_line_width, value, true);
        this.lineWidth = value.getFloat();
    }

    @Override
    protected List<LatLng> doInBackground(String... params) {
        // Get the json data from parameters
        final String json = params[0];

        ArrayList<LatLng> pointsList = new ArrayList<>();

        try {
            // A missing "features" key, an empty array or a missing "geometry" throws here, is
            // caught below, and yields an empty list.
            JSONObject jsonObject = (new JSONObject(json)).getJSONArray("features")
                    .getJSONObject(0).getJSONObject("geometry");

            // Any other geometry type leaves the list empty, so nothing is drawn.
            if (jsonObject.getString("type").equalsIgnoreCase("LineString")) {

                JSONArray jsonArray = jsonObject.getJSONArray("coordinates");

                // GeoJSON coordinates are [longitude, latitude]
                for (int i=0; i < jsonArray.length(); i++) {
                    JSONArray c = jsonArray.getJSONArray(i);
                    // For example, [2.35, 48.85] becomes LatLng(48.85, 2.35).
                    pointsList.add(new LatLng(c.getDouble(1), c.getDouble(0)));
                }
            }

            return pointsList;

        } catch (Exception e) {
            // Points added before a failure are still returned, so a partial line can be drawn.
            LOG.error("Exception Loading GeoJSON", e);
        }

        return pointsList;
    }

    @Override
    protected void onPostExecute(List<LatLng> pointList) {
        super.onPostExecute(pointList);

        // An empty list means there is no usable LineString, so no polyline is added.
        if (!pointList.isEmpty()) {
            PolylineOptions polylineOptions = new PolylineOptions()
                    .addAll(pointList)
                    .color(lineColor)
                    .width(lineWidth);

            mapboxMap.addPolyline(polylineOptions);
        }
    }

}
