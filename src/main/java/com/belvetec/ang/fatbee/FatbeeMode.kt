/*
 * Persists a choice between two routing modes and applies it: SMART maps to the whitelist routing
 * preset and GLOBAL to the global one. The stored name is read once into a state flow that the UI
 * observes. apply rewrites the default rulesets, saves the name and publishes it, then restarts
 * the service when a connection is running.
 */
package com.belvetec.ang.fatbee

import android.content.Context
import com.tencent.mmkv.MMKV
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.enums.RoutingType
import com.belvetec.ang.handler.SettingsManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 智能/全局二选一——
 * 智能 = 白名单路由，全局 = 全局路由。
 *
 * 实现沿用 [SettingsManager.resetRoutingRulesetsFromPresets]：切换就是把默认规则集整体
 * 换成该模式预设，正连着时再重连生效。
 */
object FatbeeMode {

    // 独立 MMKV 域
    private val kv by lazy { MMKV.mmkvWithID("fatbee_prefs", MMKV.MULTI_PROCESS_MODE) }
    private const val KEY_MODE = "connection_mode"

    enum class Mode(val routing: RoutingType) {
        SMART(RoutingType.WHITE),
        GLOBAL(RoutingType.GLOBAL),
    }

    private val modeFlow by lazy {
        MutableStateFlow(
            runCatching {
                // An unknown, empty or missing stored name makes valueOf throw, and runCatching
                // turns that into SMART.
                Mode.valueOf(kv.decodeString(KEY_MODE).orEmpty())
            }.getOrDefault(Mode.SMART) // 默认智能（白名单）
        )
    }

    val mode: StateFlow<Mode> get() = modeFlow.asStateFlow()

    /**
     * 应用模式：换默认规则集 + 记住；若正连着就重连使其生效。
     */
    fun apply(context: Context, newMode: Mode, isRunning: Boolean) {
        SettingsManager.resetRoutingRulesetsFromPresets(context, newMode.routing)
        kv.encode(KEY_MODE, newMode.name)
        modeFlow.value = newMode
        if (isRunning) {
            // 规则要重新编译进 core config，必须重连
            LauncherManager.restartService(context)
        }
    }
}
