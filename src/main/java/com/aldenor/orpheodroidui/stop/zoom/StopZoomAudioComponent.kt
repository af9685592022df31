/*
 * Plays a zoom stop's audio track from a path given at construction, on top of the
 * StopAudioComponent playback flow. The init block stores the path before any other call runs. The
 * init override adds the zoom description after the parent setup. initMediaController builds a
 * controller only for a non-blank path and wires this component in as its player and progress
 * listener. downloadAsset fetches nothing, so code waiting on it goes on at once.
 */
package com.aldenor.orpheodroidui.stop.zoom

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.StopFragment
import com.aldenor.orpheodroidui.stop.audio.StopAudioComponent
import com.aldenor.orpheodroidui.stop.player.MediaController

class StopZoomAudioComponent(audioPath: String?, private val audioDescription: String?, dataPersistence: IDataPersistence) : StopAudioComponent(dataPersistence) {

    init {
        audioFilePath = audioPath
    }

    override fun init(fragment: StopFragment, anchorView: ViewGroup) {
        super.init(fragment, anchorView)
        // Assigned after super.init returns, so this value replaces anything the parent setup may
        // have stored in mDescription.
        mDescription = audioDescription
    }

    override fun initMediaController(anchorView: ViewGroup, stopFragment: StopFragment) {
        if (audioFilePath != null && !audioFilePath!!.isBlank()) {
            // The controller class is configurable through resources; fall back to the default one
            try {
                // The class named in resources needs a constructor taking a Context. Any exception
                // is caught and printed, and the finally block then installs the default
                // MediaController. This covers an unknown class name, no such constructor, or a
                // class that is not a MediaController.
                mediaController = Class.forName(
                    stopFragment.resources.getString(R.string.class_mediacontroller)
                )
                    .getConstructor(Context::class.java)
                    .newInstance(stopFragment.context) as MediaController
            } catch (e: Exception) {
                e.printStackTrace()
            } finally
            {
                if (mediaController == null) {
                    mediaController = MediaController(stopFragment.context)
                }
            }
            mediaController?.setMediaPlayer(this)
            mediaController?.setDescriptionListener{ onAudioDescriptionClicked() }
            mediaController?.setAnchorView(anchorView)
            mediaController?.setOnProgressChangedListener(this)
            // Starts from the controller's current layout params, so pinning it to the parent
            // bottom keeps its existing size settings.
            val params = RelativeLayout.LayoutParams(mediaController?.layoutParams)
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            mediaController?.layoutParams = params
            // INVISIBLE hides the play button but still keeps its space in the layout.
            mediaController?.getPlayButton()?.visibility = View.INVISIBLE
            mediaController?.forceKeepDisplaying()
        }
    }

    /**
     * Calls the callback at once with no download step.
     */
    override fun downloadAsset(onDownloaded: () -> Unit) {
        onDownloaded()
    }
}
