/*
 * Stops the core service, or stops it and then starts it again, in both cases by an explicit
 * intent for CoreService on the given context.
 */
package com.belvetec.ang.core

import android.content.Context
import android.content.Intent
import com.belvetec.ang.service.CoreService

/** Stops and starts the proxy core service. */
object LauncherManager {

    fun stopService(context: Context) {
        context.stopService(Intent(context, CoreService::class.java))
    }

    fun restartService(context: Context) {
        stopService(context)
        context.startService(Intent(context, CoreService::class.java))
    }
}
