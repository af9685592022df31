package com.aldenor.orpheodroidui.stop.quizz.text

import com.aldenor.orpheodroidmodel.tourml.Asset

/**
 * Two propositions with the same index are equal even if answer or image differ, so sets and maps
 * hold one entry per index.
 */
data class TextProposition(
    val index: Int,
    val answer: String,
    val image: Asset?
) {
    /**
     * Equals only on the [index]
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TextProposition

        if (index != other.index) return false

        return true
    }

    override fun hashCode(): Int {
        // To be coherent with "equals" : return the index directly
        return index
    }
}
