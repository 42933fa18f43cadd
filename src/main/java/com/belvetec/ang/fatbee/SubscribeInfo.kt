/*
 * Holds a subscription's URL, account, plan and traffic figures.
 */
package com.belvetec.ang.fatbee

data class SubscribeInfo(
    val subscribeUrl: String,
    val email: String,
    val planName: String?,
    val upload: Long,
    val download: Long,
    val total: Long,
    val expiredAt: Long?,
    val resetDay: Int?,
    val token: String? = null,
) {
    /**
     * Clamped at zero, so total 100 with upload 70 and download 50 gives 0, not -20.
     */
    val remaining: Long get() = (total - upload - download).coerceAtLeast(0L)
}
