/*
 * An IOException that carries an HTTP code, with 403 flagged as unauthorized.
 */
package com.belvetec.ang.fatbee

import java.io.IOException

internal class XboardException(message: String, val httpCode: Int = 0) : IOException(message) {
    val isUnauthorized: Boolean get() = httpCode == 403
}
