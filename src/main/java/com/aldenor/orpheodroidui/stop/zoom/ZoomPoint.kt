/*
 * Describes one zoom point, built from JSON by fromJson: a caption in html, a thumbnail path, an
 * image area and the audio span tied to it.
 */
package com.aldenor.orpheodroidui.stop.zoom

import android.graphics.RectF
import org.json.JSONObject

data class ZoomPoint(
    val id: Int,
    val timecode: Int,
    var timecodeEnd: Int,
    val html: String,
    val thumbPath: String,
    val area: RectF
) {

    init {
        // An end of -1 means none was given, so the point ends where it starts. Example: timecode
        // 12 with no end_timecode yields timecodeEnd 12.
        if (timecodeEnd == -1)
            timecodeEnd = timecode
    }

    /**
     * {
     *  "id":"4",
     *  "timecode":"0",
     *  "end_timecode":"6",
     *  "html":"Voici la première description de mon test",
     *  "thumb":"tiles\/0_0.jpg",
     *  "x_start":"246",
     *  "y_start":"24",
     *  "x_end":"341",
     *  "y_end":"140"
     * }
     */
    companion object {

        fun fromJson(json: JSONObject) : ZoomPoint {
            val id = json.optInt("id")
            // A missing timecode or end_timecode falls back to -1. optInt also accepts numeric
            // strings like the quoted values in the sample above.
            val timecode = json.optInt("timecode", -1)
            val isEnd = json.optInt("end_timecode", -1)
            val html = json.optString("html")
            val thumb = json.optString("thumb")
            // Missing coordinates default to 0.
            val xStart = json.optInt("x_start").toFloat()
            val yStart = json.optInt("y_start").toFloat()
            val xEnd = json.optInt("x_end").toFloat()
            val yEnd = json.optInt("y_end").toFloat()
            val rect = RectF(xStart, yStart, xEnd, yEnd)
            return ZoomPoint(id, timecode, isEnd, html, thumb, rect)
        }
    }
}
