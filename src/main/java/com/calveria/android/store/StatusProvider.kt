package com.calveria.android.store

import com.calveria.android.ShieldCallback

/**
 * Keeps the SDK's config: fetches it from the server and clears what was stored.
 */
interface StatusProvider {
    fun clearPrefs()

    fun fetchInfo(callback: ShieldCallback<Map<String, String>>?)
}
