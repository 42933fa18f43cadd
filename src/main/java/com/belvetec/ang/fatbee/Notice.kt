package com.belvetec.ang.fatbee

/** A panel announcement. */
data class Notice(
    val id: Long,
    val title: String,
    val content: String,
    val tags: List<String>,
    val createdAt: Long,
) {
    /** True when any tag is 弹窗. */
    val isPopup: Boolean get() = tags.any { it.trim() == "弹窗" }
}
