/*
 * Stand-in for the proxy core's service, which can't run on this host: a plain Service that
 * LauncherManager stops and starts, carrying no traffic.
 */
package com.belvetec.ang.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

class CoreService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
