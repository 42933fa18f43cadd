package com.belvetec.ang.enums

/** A routing preset and the asset that holds its rulesets. */
enum class RoutingType(val fileName: String) {
    WHITE("custom_routing_white"),
    GLOBAL("custom_routing_global"),
}
