package com.calveria.android.cache

/**
 * One named piece of device data: [fetchTask] gives its keys and values.
 */
class CollectionTask<T : Map<String, Any?>>(val name: String, val fetchTask: suspend () -> T)
