package com.calveria.android.cache

/**
 * Gives a map of values that can be written as JSON.
 */
interface JsonProbe {
    fun probe(): Map<String, Any?>
}
