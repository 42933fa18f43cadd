package com.belvetec.ang.dto.entities

data class SubscriptionItem(
    var remarks: String = "",
    var url: String = "",
    var enabled: Boolean = true,
    var userAgent: String = "",
    var autoUpdate: Boolean = false,
    var updateInterval: Long = 0L,
)

data class SubscriptionCache(val guid: String, val subscription: SubscriptionItem)

/** A server imported from a subscription: its share link and the name it is listed under. */
data class ProfileItem(
    val remarks: String,
    val url: String,
)
