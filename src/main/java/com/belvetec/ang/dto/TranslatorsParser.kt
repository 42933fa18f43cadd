/*
 * Turns a translators JSON string into a list of credits, returning an empty list on blank input
 * or any parse failure, and keeps only entries with a language and at least one contributor.
 */
package com.belvetec.ang.dto

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.belvetec.ang.util.LogUtil

object TranslatorsParser {

    private val gson: Gson = Gson()

    fun parse(json: String): List<TranslatorsCredit> {
        if (json.isBlank()) return emptyList()
        return try {
            val type = object : TypeToken<List<TranslatorsCredit>>() {}.type
            // Gson can return null, for instance on the JSON text null, so the elvis turns that
            // into an empty list.
            val parsed: List<TranslatorsCredit> = gson.fromJson(json, type) ?: emptyList()
            parsed
                .filter { it.language.isNotBlank() && it.contributors.isNotEmpty() }
                .distinctBy { it.language }
        } catch (e: Exception) {
            LogUtil.e("com.sampleproxy.app", "Failed to parse translators.json", e)
            emptyList()
        }
    }
}
