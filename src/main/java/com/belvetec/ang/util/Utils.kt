/*
 * Makes ids from a random UUID with its dashes removed, giving 32 hex characters.
 */
package com.belvetec.ang.util

import java.util.UUID

object Utils {
    fun getUuid(): String = UUID.randomUUID().toString().replace("-", "")
}
