/*
 * Carries a login's authData string and whether the account is admin.
 */
package com.belvetec.ang.fatbee

data class LoginResult(
    val authData: String,
    val isAdmin: Boolean,
)
