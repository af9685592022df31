package com.aldenor.orpheodroidui.stop.draganddrop.model

/**
 * The images of a matching game: its targets and the answers to drag onto them.
 */
data class GameAsset(val option: List<TargetImage>, val answer: List<AnswerImage>)
