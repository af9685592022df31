/*
 * Value holder whose value defaults to null, so an absent value is still an object.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

data class Optional<T>(val value: T? = null)
