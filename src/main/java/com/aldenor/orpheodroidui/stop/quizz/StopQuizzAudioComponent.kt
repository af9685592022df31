package com.aldenor.orpheodroidui.stop.quizz

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidui.stop.audio.StopAudioComponent

/**
 * Player of a quiz's question audio: the stop's asset whose usage is "quizz_question_audio".
 */
class StopQuizzAudioComponent(dataPersistence: IDataPersistence) : StopAudioComponent(dataPersistence) {
    init {
        // Selects which of the stop's assets this player loads.
        audioAssetUsage = "quizz_question_audio"
    }
}
