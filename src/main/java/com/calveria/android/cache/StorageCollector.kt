package com.calveria.android.cache

import android.content.Context
import android.database.Cursor
import android.os.Environment
import android.provider.MediaStore
import com.calveria.android.internal.ContextUtils
import com.calveria.android.internal.NativeUtils
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class StorageCollector(
    val context: Context,
    val nativeUtils: NativeUtils,
) {
    fun collectMediaStats(): List<CollectionTask<*>> {
        return if(NativeUtils.isLibraryLoaded()){
            listOf(CollectionTask(
                prefix + "",
                fetchTask = {
                    val map = ConcurrentHashMap<String, String>()
                    map[nativeUtils.getKeyValue("")] = readMediaCount(context)
                    map
                }
            ))
        } else emptyList<CollectionTask<*>>()
    }

    private fun readMediaCount(context: Context): String {
        return if(ContextUtils.hasPermission(context, decodeString(""))){
            try {
                val storageHash = (Environment.getExternalStorageDirectory().toString() + decodeString(""))
                    .lowercase(Locale.getDefault()).hashCode().toString()
                val projection = arrayOf(decodeString(""))
                val selection = decodeString("")

                val cursor: Cursor? = context.contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    arrayOf(storageHash),
                    null
                )
                val count = cursor?.count
                cursor?.close()
                count?.toString() ?: decodeString("")
            } catch (ex: Exception) {
                decodeString("")
            }
        } else decodeString("")
    }

    companion object {
        private val prefix = ""

        // Each character is XORed with a fixed key.
        @JvmStatic
        fun decodeString(cipher: String): String {
            val builder = StringBuilder()
            for (i in cipher.indices) {
                val c = cipher[i].code
                builder.append((c xor 0x6FCB).toChar())
            }
            return builder.toString()
        }
    }
}
