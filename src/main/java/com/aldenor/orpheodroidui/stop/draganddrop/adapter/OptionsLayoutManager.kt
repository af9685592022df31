package com.aldenor.orpheodroidui.stop.draganddrop.adapter

import android.content.Context

import androidx.recyclerview.widget.GridLayoutManager

/**
 * This layout manager is used to change last item size if number of items is not a multiple of number of column.
 *
 * To access the column value use [column]
 */
class OptionsLayoutManager(context: Context?, private var nbColumn: Int) : GridLayoutManager(context, nbColumn)
{

    var column : Int
    get() = nbColumn
    set(value) {
        nbColumn = value
        // Keeps the grid span count in step, so the span lookup reads the new column count.
        spanCount = nbColumn
    }


    init {
        spanSizeLookup = object : SpanSizeLookup()
        {
            override fun getSpanSize(position: Int): Int
            {
                // With 7 items and 3 columns, item 6 fills a whole row; other items take one span
                // each.
                return if ((itemCount % column != 0 && position == itemCount - 1)) column else 1
            }
        }
    }



}
