/*
 * Converts between a typed account name and the full login: the suffix is appended only when the
 * input has no '@', and display strips it again, ignoring case.
 */
package com.belvetec.ang.fatbee

object AccountName {

    fun toLogin(input: String, suffix: String = FatbeeConfig.ACCOUNT_SUFFIX): String {
        val trimmed = input.trim()
        if (trimmed.isEmpty() || suffix.isEmpty() || trimmed.contains('@')) return trimmed
        return trimmed + suffix
    }

    fun display(account: String?, suffix: String = FatbeeConfig.ACCOUNT_SUFFIX): String {
        val trimmed = (account ?: "").trim()
        if (suffix.isNotEmpty() && trimmed.length > suffix.length && trimmed.endsWith(suffix, ignoreCase = true)) {
            return trimmed.dropLast(suffix.length)
        }
        return trimmed
    }
}
