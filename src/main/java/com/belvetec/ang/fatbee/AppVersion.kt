/*
 * Pairs a version string with a download URL.
 */
package com.belvetec.ang.fatbee

data class AppVersion(
    val version: String,
    val downloadUrl: String
)
