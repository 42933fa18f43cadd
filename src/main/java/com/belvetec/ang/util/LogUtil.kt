/*
 * Passes error and warning messages with their tag straight to android.util.Log.
 */
package com.belvetec.ang.util

import android.util.Log

/** Thin wrapper over [Log]. */
object LogUtil {
    fun e(tag: String, msg: String, tr: Throwable) {
        Log.e(tag, msg, tr)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }
}
