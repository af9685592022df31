/*
 * Shows a single local image file full screen in a zoomable PhotoView, with an optional HTML
 * caption and a close button that finishes the activity. Callers pass the file path and caption
 * through the two intent extras declared in the companion. onCreate wires the views and the themed
 * background before calling loadImage, which must run after imgFullscreen is assigned because
 * Picasso loads into that field.
 */
package com.aldenor.orpheodroidui.stop.audio

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.github.chrisbanes.photoview.PhotoView
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidui.R
import com.squareup.picasso.Picasso
import java.io.File

class FullscreenImageActivity: AppCompatActivity(R.layout.activity_fullscreen_image) {

    companion object {
        const val ExtraImagePath = "ExtraImagePath"
        const val ExtraDescription = "ExtraDescription"
    }

    private lateinit var imgFullscreen: PhotoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.supportActionBar?.hide()

        // Close button
        val btnClose = findViewById<ImageView>(R.id.fullscreen_image_btn_close)
        btnClose.setOnClickListener { finish() }

        val txtDescription = findViewById<ExpandableTextView>(R.id.fullscreen_image_txt_description)
        // A missing extra becomes an empty string, so a null caption and a blank caption both hide
        // the text view instead of rendering empty HTML.
        val description = intent.getStringExtra(ExtraDescription) ?: ""
        if (description.isNotBlank()) {
            txtDescription.visibility = View.VISIBLE
            txtDescription.setText(HtmlCompat.fromHtml(description, HtmlCompat.FROM_HTML_MODE_COMPACT))
        } else {
            txtDescription.visibility = View.GONE
        }

        // Fullscreen image
        imgFullscreen = findViewById<PhotoView>(R.id.fullscreen_image_photo)
        imgFullscreen.setBackgroundColor(
            ThemeManager.getInstance().getColor(
                "theme_player_audio_bg_color",
                Color.WHITE
            )
        )

        loadImage()
    }

    private fun loadImage() {
        // Without a path extra nothing is loaded, and the photo view shows only its themed
        // background.
        val path = intent.getStringExtra(ExtraImagePath) ?: return

        val file = File(path)
        Picasso.get().load(file).into(imgFullscreen)
    }

}
