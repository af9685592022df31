/*
 * Fallback stop screen that inflates a simple layout and puts the stop's title in its text view.
 * The playback hooks have nothing to drive, so they are empty, and the screen may turn with the
 * device.
 */
package com.aldenor.orpheodroidui.stop.unknown

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.StopFragment

/**
 * The tab of a menu whose tab_type is missing or not known: it shows the stop's title.
 */
class StopUnknownFragment : StopFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.stop_unknown, container, false)
        // A missing stop or title gives an empty label rather than a crash.
        view.findViewById<TextView>(R.id.stop_unknown_textview).text = mStop?.title.orEmpty()
        return view
    }

    /**
     * No media or state is held, so resume, pause, clear and refresh do nothing.
     */
    override fun resume() {}

    override fun pause() {}

    override fun clear() {}

    override fun refresh() {}

    override fun preferredScreenOrientation(): Int = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
}
