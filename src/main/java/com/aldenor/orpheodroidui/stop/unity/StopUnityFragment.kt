package com.aldenor.orpheodroidui.stop.unity

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.unity3d.player.UnityPlayer
import com.aldenor.orpheodroidui.stop.StopFragment

/**
 * A stop that embeds a Unity scene (Unity as a Library): the stop shows the Unity player and
 * passes the fragment's lifecycle on to it.
 */
class StopUnityFragment : StopFragment() {

    private var unityPlayer: UnityPlayer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The Unity player is the whole view of the stop and is built on the hosting activity.
        val player = UnityPlayer(requireActivity())
        unityPlayer = player
        return player
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The player takes the touches and keys of the scene.
        view.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        resume()
    }

    override fun onPause() {
        pause()
        super.onPause()
    }

    override fun onDestroyView() {
        // Destroyed with the view and the reference cleared, so a later resume or pause does
        // nothing.
        unityPlayer?.destroy()
        unityPlayer = null
        super.onDestroyView()
    }

    override fun resume() {
        // Does nothing while there is no player, before onCreateView or after onDestroyView.
        unityPlayer?.resume()
    }

    override fun pause() {
        unityPlayer?.pause()
    }

    override fun clear() {}

    override fun refresh() {}

    override fun preferredScreenOrientation(): Int = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
}
