/*
 * Stand-in for Tencent's MMKV key-value store, whose native library cannot load on the JVM.
 * Only the members the app calls: each store is a properties file under the directory given to
 * initialize(), written through on every change.
 */
package com.tencent.mmkv

import android.content.Context
import java.io.File
import java.util.Properties

class MMKV private constructor(private val file: File) {
    private val props = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }

    @Synchronized
    private fun put(key: String, value: String): Boolean {
        props.setProperty(key, value)
        return save()
    }

    @Synchronized
    private fun save(): Boolean {
        // Each change rewrites the whole properties file, unlike MMKV, which appends to a
        // memory-mapped file.
        file.outputStream().use { props.store(it, null) }
        return true
    }

    fun encode(key: String, value: String?): Boolean =
        if (value == null) removeValueForKey(key).let { true } else put(key, value)

    fun encode(key: String, value: Boolean): Boolean = put(key, value.toString())

    fun encode(key: String, value: Long): Boolean = put(key, value.toString())

    fun decodeString(key: String): String? = props.getProperty(key)

    fun decodeString(key: String, defaultValue: String?): String? = props.getProperty(key) ?: defaultValue

    fun decodeBool(key: String, defaultValue: Boolean): Boolean =
        props.getProperty(key)?.toBooleanStrictOrNull() ?: defaultValue

    fun decodeLong(key: String, defaultValue: Long): Long = props.getProperty(key)?.toLongOrNull() ?: defaultValue

    @Synchronized
    fun removeValueForKey(key: String) {
        if (props.remove(key) != null) save()
    }

    companion object {
        const val MULTI_PROCESS_MODE = 2

        private var rootDir: File? = null
        private val instances = HashMap<String, MMKV>()

        @JvmStatic
        fun initialize(context: Context): String {
            val dir = File(context.filesDir, "mmkv").apply { mkdirs() }
            synchronized(instances) {
                if (dir != rootDir) instances.clear()
                rootDir = dir
            }
            return dir.path
        }

        @JvmStatic
        fun mmkvWithID(mmapID: String, mode: Int): MMKV = synchronized(instances) {
            val dir = checkNotNull(rootDir) { "MMKV.initialize() was not called" }
            instances.getOrPut(mmapID) { MMKV(File(dir, mmapID)) }
        }
    }
}
