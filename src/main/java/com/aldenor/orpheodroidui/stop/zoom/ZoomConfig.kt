/*
 * Holds the settings of a zoomable image stop, parsed from JSON by fromJson. fromJson reads the
 * zoom points and rescales each point's area from the source image size to the size of the largest
 * zoom level. It passes that max-level size on as imageSize. When displayDescription is set, the
 * init block puts a whole-image point at the front of the list given to the constructor. That list
 * is changed in place, and points() returns it with that entry first.
 */
package com.aldenor.orpheodroidui.stop.zoom

import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.RectF
import org.json.JSONArray
import org.json.JSONObject

data class ZoomConfig(
    val imagePath: String,
    val audioPath: String?,
    val description: String,
    val useAudio: Boolean,
    val hasTimecodes: Boolean,
    val hasEndTimecodes: Boolean,
    val displayDescription: Boolean,
    val displayZoomDescription: Boolean,
    val bgColor: Int,
    val descriptionBgColor: Int,
    val maxZoom: Int,
    val imageSize: Point,
    private val points: MutableList<ZoomPoint>
) {

    init {
        if (displayDescription)
            // The added point has id 0 and timecode -1, so its end is -1 too. Its text is the stop
            // description, its thumbnail is the first tile, and its area spans the full imageSize.
            points.add(
                0, ZoomPoint(0, -1, -1, description,
                    "$FOLDER_NAME_TILES/0.jpg",
                    RectF(0f, 0f, imageSize.x.toFloat(), imageSize.y.toFloat()))
            )
    }

    fun points(): List<ZoomPoint> = points

    companion object {
        const val FOLDER_NAME_TILES = "tiles"
        private const val DEFAULT_MAX_ZOOM = 5

        fun fromJson(json: JSONObject): ZoomConfig {
            val tmpList = json.optJSONArray("zoom_points") ?: JSONArray()
            val pointList = mutableListOf<ZoomPoint>()
            val actualWidth = json.optInt("width", 0)
            val actualHeight = json.optInt("height", 0)
            val maxWidth = json.optInt("max_level_width", 0)
            val maxHeight = json.optInt("max_level_height", 0)
            for (i in 0 until tmpList.length()) {
                val item = tmpList.getJSONObject(i)
                val point = ZoomPoint.fromJson(item)

                // Scale the point area from the source image size to the max zoom level size
                Matrix().let {
                    // mapRect changes point.area in place. Example: width 1000 and max_level_width
                    // 4000 give an x scale of 4, so x_start 246 becomes 984.
                    it.setScale(
                        maxWidth.toFloat() / actualWidth,
                        maxHeight.toFloat() / actualHeight
                    )
                    it.mapRect(point.area)
                }
                pointList.add(point)
            }
            val imagePath = json.optString("image_file")
            val audioPath = json.optString("audio_file")
            val description = json.optString("description")
            val useAudio = json.optBoolean("use_audio")
            val hasTimecodes = json.optBoolean("timecodes")
            val hasEndTimecodes = json.optBoolean("end_timecodes")
            val displayDescription = json.optBoolean("display_description")
            val displayZoomDescription = json.optBoolean("display_zoom_description")
            val bgColor = parseRgba(json.optString("bg_color", "#FFFFFFFF"))
            val descriptionBgColor = parseRgba(json.optString("description_bg_color", "#FFFFFFFF"))
            val maxZoom = json.optInt("max_zoom", DEFAULT_MAX_ZOOM)
            // imageSize is the max-level size, not the width and height of the source image.
            val imageSize = Point(maxWidth, maxHeight)
            return ZoomConfig(
                imagePath, audioPath, description, useAudio, hasTimecodes, hasEndTimecodes,
                displayDescription, displayZoomDescription, bgColor, descriptionBgColor,
                maxZoom, imageSize, pointList)
        }

        // Converts a "#RRGGBBAA" color into an ARGB int
        private fun parseRgba(rgba: String) : Int {
            // parseColor reads eight hex digits as AARRGGBB, so each channel lands one place off,
            // and argb puts them back in order. Example: "#FF000080" parses as alpha FF, red 00,
            // green 00, blue 80. It comes out as alpha 80, red FF, green 00, blue 00, a
            // half-transparent red.
            val tmpColor = Color.parseColor( rgba )
            return Color.argb(
                Color.blue(tmpColor),
                Color.alpha(tmpColor),
                Color.red(tmpColor),
                Color.green(tmpColor)
            )
        }
    }
}
