package com.belvetec.ang.handler

import android.content.Context
import com.belvetec.ang.enums.RoutingType
import com.google.gson.JsonParser

object SettingsManager {

    const val PREF_ROUTING_RULESET = "pref_routing_ruleset"

    /** Replaces the stored routing rulesets with [type]'s preset from the assets. */
    fun resetRoutingRulesetsFromPresets(context: Context, type: RoutingType) {
        val json = context.assets.open(type.fileName).bufferedReader().use { it.readText() }
        MmkvManager.encodeSettings(PREF_ROUTING_RULESET, JsonParser.parseString(json).asJsonArray.toString())
    }
}
