/*
 * Strips accents by NFD-decomposing text and deleting combining marks, so "é" becomes "e".
 */
package com.aldenor.orpheodroidui.utils

import java.text.Normalizer

private val REGEX_UNACCENT = Regex("\\p{InCombiningDiacriticalMarks}+")

fun CharSequence.withoutDiacriticsMarks(): String {
  val temp = Normalizer.normalize(this, Normalizer.Form.NFD)
  return REGEX_UNACCENT.replace(temp, "")
}
