package com.aldenor.orpheodroidui.stop.video360

import java.util.Scanner

class VideoSubtitles(subtitles: String) {
    /** Parsed subtitle groups */
    var groups: MutableList<Group> = parseSubRip(subtitles)

    /** Returns the group displayed at the given time, or null */
    fun search(time: Double): Group? {
        for (group in groups) {
            // Both bounds are inclusive and the first match in list order wins when cues overlap.
            if (group.start <= time && group.end >= time) return group
        }
        return null
    }

    class Group(val index: Int, start: String, end: String, val text: String) {
        val start: Double = parseDuration(start)
        val end: Double = parseDuration(end)

        override fun toString(): String {
            return "Subtile Group ==========\nindex : $index,\nstart : $start\nend   :$end\ntext  :$text"
        }

        companion object {
            /** Decode the SubRip format into a duration in seconds */
            fun parseDuration(durationStr: String): Double {
                val duration = durationStr.split(":", ",").map {
                    it.toDoubleOrNull() ?: 0.0
                }
                // Anything other than hours, minutes, seconds and milliseconds yields 0.0, and
                // non-numeric parts count as 0.
                if (duration.size != 4) return 0.0
                // For example "01:02:03,500" gives 3600 + 120 + 3 + 0.5 = 3723.5 seconds.
                return (3600.0 * duration.get(0)) + (60.0 * duration.get(1)) + duration.get(2) + (duration.get(3) / 1000)
            }
        }
    }

    companion object {
        /** Parse the string in SubRip format into a list of subtitle segment */
        private fun parseSubRip(str: String): MutableList<Group> {
            val groups: MutableList<Group> = mutableListOf()
            val scanner = Scanner(str)

            // Stops at the first block that does not begin with an integer index, dropping the
            // rest of the file.
            while (scanner.hasNext() && scanner.hasNextInt()) {
                // Index of the subtitle
                val index: Int = scanner.nextInt()
                // Consumes the remainder of the index line so the next read gets the timing line.
                scanner.nextLine()

                // Time being subtitle is displayed
                val durations = scanner.nextLine().split(" --> ")

                var start: String = durations.getOrNull(0) ?: ""
                var end: String = durations.getOrNull(1) ?: ""

                // Parse text until an empty line
                var line = scanner.nextLine()
                var text = line
                // The terminating empty line is appended too, so text ends with a newline unless
                // the input ends without one.
                while (scanner.hasNextLine() && line.isNotEmpty()) { line = scanner.nextLine(); text += "\n$line" }

                val group = Group(index, start, end, text)

                groups.add(group)
            }
            return groups
        }
    }
}
