package com.aldenor.orpheodroidui.stop.list

/**
 * How a list row shows its stop's thumbnail. The names are the values of the theme and stop
 * properties (theme_list_thumbnail_type, poi_list_thumbnail_type...).
 */
enum class ListThumbnailFormat {
    /**
     * These names must match the property values exactly, because they are parsed with valueOf.
     */
    LeftAlign,
    FullWidthAutoHeight,
    FullWidthFixedHeight
}
