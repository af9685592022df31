package com.aldenor.orpheodroidui.stop.zoom

import android.content.Context
import android.graphics.Bitmap
import com.qozix.tileview.graphics.BitmapProvider
import com.qozix.tileview.tiles.Tile
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Reads the zoom image's tiles from the unpacked zip: the detail level's data is a path pattern
 * such as ".../tiles/2-%d-%d.jpg", filled with the tile's column and row. A missing tile gives
 * null and stays empty.
 */
class ZoomTileProvider : BitmapProvider {

    override fun getBitmap(tile: Tile, context: Context): Bitmap? {
        // Locale.US keeps the digits ASCII on every device. Example: ".../tiles/2-%d-%d.jpg" with
        // column 3 and row 5 gives ".../tiles/2-3-5.jpg".
        val path = String.format(Locale.US, tile.data.toString(), tile.column, tile.row)
        return try {
            // get() loads synchronously; RGB_565 takes 2 bytes per pixel instead of 4, and the
            // memory cache is neither read nor filled.
            Picasso.get().load(File(path))
                .config(Bitmap.Config.RGB_565)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .get()
        } catch (e: IOException) {
            null
        }
    }
}
