package com.belvetec.ang.handler

import android.content.Context
import com.belvetec.ang.dto.entities.SubscriptionCache
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** Re-imports subscriptions in the background, each every updateInterval minutes. */
object SubscriptionUpdater {

    private val executor by lazy { Executors.newSingleThreadScheduledExecutor { Thread(it, "sub-updater").apply { isDaemon = true } } }

    /** The scheduled re-import of each subscription id. */
    internal val tasks = ConcurrentHashMap<String, ScheduledFuture<*>>()

    /** Schedules [subId]'s re-import while it is enabled with autoUpdate, else cancels it. */
    fun syncOne(subId: String) {
        tasks.remove(subId)?.cancel(false)
        val item = MmkvManager.decodeSubscription(subId) ?: return
        if (!item.enabled || !item.autoUpdate || item.updateInterval <= 0) return
        tasks[subId] = executor.scheduleWithFixedDelay({
            MmkvManager.decodeSubscription(subId)?.let { AngConfigManager.updateConfigViaSub(SubscriptionCache(subId, it)) }
        }, item.updateInterval, item.updateInterval, TimeUnit.MINUTES)
    }

    fun cancelOne(context: Context, subId: String) {
        tasks.remove(subId)?.cancel(false)
    }
}
