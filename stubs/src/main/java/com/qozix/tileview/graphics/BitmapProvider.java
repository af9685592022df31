/*
 * Stand-in for TileView's com.qozix.tileview.graphics.BitmapProvider (TileView is not served by
 * Maven Central): gives the bitmap of one tile; called off the main thread.
 */
package com.qozix.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import com.qozix.tileview.tiles.Tile;

public interface BitmapProvider {

    /**
     * @return the tile's bitmap, or null when it has none
     */
    Bitmap getBitmap(Tile tile, Context context);
}
