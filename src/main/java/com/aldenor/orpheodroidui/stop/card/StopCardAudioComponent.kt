/*
 * Audio component for card stops that offers a description only when the theme enables the
 * transcription button in the media controller and the inherited check also passes.
 */
package com.aldenor.orpheodroidui.stop.card

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidui.stop.audio.StopAudioComponent

open class StopCardAudioComponent(dataPersistence: IDataPersistence) : StopAudioComponent(dataPersistence) {
    override fun hasDescription(): Boolean {
        return ThemeManager.getInstance().isProperty("theme_card_display_audiotranscription_button_in_mediacontroller") && super.hasDescription()
    }
}
