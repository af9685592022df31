package com.aldenor.orpheodroidui.stop.glossaire

import com.aldenor.orpheodroidmodel.tourml.Stop

/**
 * A glossary item as listed: expanded while its definition is shown.
 */
class GlossaireData(val item: Stop) {
    /**
     * Starts collapsed; GlossaireAdapter flips it on each tap.
     */
    var isExpanded: Boolean = false
}
