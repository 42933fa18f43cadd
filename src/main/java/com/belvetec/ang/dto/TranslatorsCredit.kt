package com.belvetec.ang.dto

/** One language's translators; the defaults stand for fields missing from the JSON. */
data class TranslatorsCredit(
    val language: String = "",
    val contributors: List<String> = emptyList(),
)
