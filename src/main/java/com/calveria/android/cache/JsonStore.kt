package com.calveria.android.cache

import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class JsonStore(private val jsonProbe: JsonProbe, private val appProbe: AppProbe) {
    suspend fun store(): ConcurrentHashMap<String, String> {
        val map = ConcurrentHashMap<String, String>()
        val json = JSONObject(withContext(coroutineContext, JsonProbeTask(jsonProbe, 10000L)))
        map[appProbe.getNativeUtils().getKeyValue("")] = json.toString()
        return map
    }
}
