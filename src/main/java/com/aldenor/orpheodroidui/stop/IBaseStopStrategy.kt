package com.aldenor.orpheodroidui.stop

import android.os.Bundle
import com.aldenor.orpheodroidmodel.tourml.extended.Application

/**
 * Per-build hooks around the stop activity's lifecycle. The class is named by the string resource
 * class_base_stop_strategy and built by reflection, so an implementation needs a public
 * no-argument constructor.
 */
interface IBaseStopStrategy {
    /**
     * fragment and application may be null, so an implementation must handle being set up without
     * either.
     */
    fun onCreate(savedInstanceState: Bundle?)
    fun initActivity(activity: StopActivity, fragment: StopFragment?, application: Application?, savedInstanceState: Bundle?)
    fun onResume()
    fun onPause()
    fun onDestroy()
    fun onBackPressed()
}
