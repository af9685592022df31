/*
 * Shows a screen asking for location permission before moving on to loading. onCreate decides
 * whether the screen is needed at all: if no triggering resource flag is set, or fine location is
 * already granted, it finishes at once. finish is overridden to start the next activity, so each
 * exit path leads to the same choice among a custom, full or regular loading activity. Those paths
 * are the close button, the permission result and the immediate finish.
 */
package com.aldenor.orpheodroidui.loading

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidutils.ClassUtils

/**
 * Activity to ask the location permission needed for triggering.
 */
class TriggeringPermissionActivity : Activity() {

    companion object {
        /**
         * Request code passed to requestPermissions and checked in onRequestPermissionsResult, so
         * results of other requests are ignored.
         */
        private const val PERMISSIONS_REQUEST = 1234
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_triggering_permission)

        initViews()

        // Returning keeps the screen open until the user taps the grant or close button.
        if (arePermissionsRequired() && !arePermissionsGranted()) {
            return
        } else finish()
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != PERMISSIONS_REQUEST) // we return nothing. We always start to trigger the BLE ever if the user has not given his permissions
            return

        // Finishes whether the permissions were granted or refused, because grantResults is not
        // inspected.
        finish()
    }

    override fun finish() {
        super.finish()

        startNextActivity()
    }

    private fun initViews() {
        val txtTitle = findViewById<TextView>(R.id.triggering_permission_txt_title)
        txtTitle?.text = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "triggering_permission_title")

        val txtMessage = findViewById<TextView>(R.id.triggering_permission_txt_message)
        txtMessage?.text = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "triggering_permission_message")

        val image = findViewById<ImageView>(R.id.triggering_permission_img_location)
        image?.drawable?.setTint(Color.BLACK)

        val btnPermission = findViewById<Button>(R.id.triggering_permission_btn_permission)
        btnPermission.text = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "grant_permissions")
        btnPermission.setOnClickListener { requestTriggeringPermissions() }

        val btnClose = findViewById<ImageView>(R.id.triggering_permission_btn_close)
        btnClose.drawable.setTint(Color.BLACK)
        btnClose.setOnClickListener { finish() }
    }

    /**
     * @return True if location permission is granted, False otherwise.
     */
    private fun arePermissionsGranted(): Boolean {
        // Fine location, which the triggering managers need.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * @return True if GPS, infrared, UART or bluetooth triggering is enabled, False otherwise.
     */
    private fun arePermissionsRequired(): Boolean {
        // Uses the non-short-circuit or, so all six flags are read; a true value for any one of
        // them makes the permission screen necessary.
        return (resources.getBoolean(R.bool.gps) or resources.getBoolean(R.bool.neo_infrared) or resources.getBoolean(R.bool.uart) or
                resources.getBoolean(R.bool.uart_triggering) or resources.getBoolean(R.bool.ble) or resources.getBoolean(R.bool.ble_use_sdk))
    }

    /**
     * Starts the loading activity.
     */
    private fun startNextActivity() {
        val customActivity = resources.getString(R.string.custom_loading_activity)

        // A non-blank custom_loading_activity name wins, otherwise full_download_content chooses
        // between the two built-in screens; for example, an empty name with full_download_content
        // true starts FullLoadingActivity.
        val intent: Intent = if (!customActivity.isBlank()) {
            val customActivityClass = ClassUtils.getClassFromClassName(customActivity)
            Intent(this, customActivityClass)
        } else if (resources.getBoolean(R.bool.full_download_content)) {
            Intent(this, FullLoadingActivity::class.java)
        } else {
            Intent(this, LoadingActivity::class.java)
        }

        // CLEAR_TOP closes any activities above an existing instance of the target in its task
        // instead of stacking a new copy on them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    private fun requestTriggeringPermissions() {
        // Both fine and coarse location are requested, although arePermissionsGranted checks only
        // fine location.
        val permissions = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST)
    }
}
