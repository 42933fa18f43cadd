package com.belvetec.ang.util

import com.google.gson.Gson

object JsonUtil {
    private val gson = Gson()

    fun toJson(src: Any?): String = gson.toJson(src)

    /** Null when [json] does not parse as [cls]. */
    fun <T> fromJsonSafe(json: String, cls: Class<T>): T? =
        runCatching { gson.fromJson(json, cls) }.getOrNull()
}
