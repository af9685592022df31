package com.aldenor.orpheodroidui.stop

/**
 * A stop activity that the system keeps through rotation and resizing (android:configChanges in
 * the manifest): its fragment follows the new configuration in onConfigurationChanged. Used for
 * the stop types listed in R.array.stop_with_config_changes_activity.
 */
open class StopConfigChangesActivity : StopActivity()
