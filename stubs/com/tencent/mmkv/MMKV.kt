/*
 * Stand-in for MMKV, whose key-value store lives in a native library that can't load on this JVM
 * host. Each id is a real key-value store, kept in this process's memory; only the members the
 * app calls are here.
 */
package com.tencent.mmkv

import java.util.concurrent.ConcurrentHashMap

class MMKV private constructor() {

    private val values = ConcurrentHashMap<String, Any>()

    fun encode(key: String, value: String): Boolean = put(key, value)
    fun encode(key: String, value: Long): Boolean = put(key, value)
    fun encode(key: String, value: Boolean): Boolean = put(key, value)

    private fun put(key: String, value: Any): Boolean {
        values[key] = value
        return true
    }

    fun decodeString(key: String): String? = values[key] as? String
    fun decodeLong(key: String, defaultValue: Long): Long = values[key] as? Long ?: defaultValue
    fun decodeBool(key: String, defaultValue: Boolean): Boolean = values[key] as? Boolean ?: defaultValue

    fun removeValueForKey(key: String) {
        values.remove(key)
    }

    fun removeValuesForKeys(keys: Array<String>) {
        keys.forEach { values.remove(it) }
    }

    fun clearAll() {
        values.clear()
    }

    companion object {
        const val MULTI_PROCESS_MODE = 2

        private val stores = ConcurrentHashMap<String, MMKV>()

        @JvmStatic
        fun mmkvWithID(mmapID: String, mode: Int): MMKV = stores.getOrPut(mmapID) { MMKV() }
    }
}
