package com.aldenor.orpheodroidui.stop.map;

import android.content.Context;

import com.aldenor.orpheodroidmodel.tourml.Asset;

/**
 * Marker for a Mapbox map: it keeps its asset, its title and the source uris of its state images
 * (normal, focus, focus-near, near), which key the icons of the map's style.
 */
public class MarkerMapbox extends Marker {

    private Asset asset;
    private String title;
    /**
     * Each key is its image's source uri, so markers that use the same image share one icon in the
     * style.
     */
    private String normalBitmapKey, focusBitmapKey, focusNearBitmapKey, nearBitmapKey;

    public MarkerMapbox(Context context) {
        super(context);
    }

    /**
     * Kept with the marker, so the asset is at hand when the marker is used.
     */
    public void setAsset(Asset asset) {
        this.asset = asset;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNormalBitmapKey(String normalBitmapKey) {
        this.normalBitmapKey = normalBitmapKey;
    }

    public void setFocusBitmapKey(String focusBitmapKey) {
        this.focusBitmapKey = focusBitmapKey;
    }

    public void setFocusNearBitmapKey(String focusNearBitmapKey) {
        this.focusNearBitmapKey = focusNearBitmapKey;
    }

    public void setNearBitmapKey(String nearBitmapKey) {
        this.nearBitmapKey = nearBitmapKey;
    }
}
