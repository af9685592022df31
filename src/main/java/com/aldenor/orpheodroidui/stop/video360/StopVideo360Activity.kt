package com.aldenor.orpheodroidui.stop.video360

import com.aldenor.orpheodroidui.stop.StopConfigChangesActivity

/**
 * Hosts the 360 video stop; the player keeps playing through rotation, as the activity is not
 * recreated.
 */
class StopVideo360Activity : StopConfigChangesActivity()
