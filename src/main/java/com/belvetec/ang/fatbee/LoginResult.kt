/*
 * Carries a login's authData string and whether the account is admin.
 */
package com.belvetec.ang.fatbee

internal data class LoginResult(
    val authData: String,
    val isAdmin: Boolean,
)
