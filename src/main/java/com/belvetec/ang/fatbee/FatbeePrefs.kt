/*
 * Holds app-specific flags in a separate MMKV store: an admin toggle unlocked by a hashed code, an
 * original-UI switch gated on that toggle, a sync flag and a connection start time. The admin and
 * UI switches are state flows seeded from storage on first access. tryAdminCode flips admin and,
 * when it turns admin off, forces the UI switch off through setOriginalUi.
 */
package com.belvetec.ang.fatbee

import com.tencent.mmkv.MMKV
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Fatbee 自有偏好——隔离在独立 MMKV 域，不动上游配置。
 * 管理员解锁态会持久化。
 */
object FatbeePrefs {

    // 独立 MMKV 域
    private val kv by lazy { MMKV.mmkvWithID("fatbee_prefs", MMKV.MULTI_PROCESS_MODE) }
    private const val KEY_ADMIN = "admin_unlocked"

    /**
     * 管理员码【只存 SHA-256，不存原文】。
     * 校验：输入 trim → SHA-256 → 比对下面的哈希。至少 6 字符。
     */
    private val adminCodeSha256 =
        "53b19724ad744cffc5a931092f70a1f97f3c39e6c0f04b5b76912e28f00d8466".trim().lowercase()

    private val adminFlow by lazy { MutableStateFlow(kv.decodeBool(KEY_ADMIN, false)) }

    /** 管理员权限：解锁后才允许打开原生界面开关。 */
    val adminUnlocked: StateFlow<Boolean> get() = adminFlow.asStateFlow()

    /** 原生界面开关（仅管理员可开）。 */
    private const val KEY_ORIGINAL_UI = "original_ui"
    /**
     * Seeded as on only when both stored flags are true, so a leftover switch without admin reads
     * as off.
     */
    private val originalUiFlow by lazy { MutableStateFlow(kv.decodeBool(KEY_ORIGINAL_UI, false) && kv.decodeBool(KEY_ADMIN, false)) }
    val originalUi: StateFlow<Boolean> get() = originalUiFlow.asStateFlow()
    fun setOriginalUi(on: Boolean) {
        val v = on && adminFlow.value // 无管理员权限时恒为关
        kv.encode(KEY_ORIGINAL_UI, v); originalUiFlow.value = v
    }

    /**
     * 试一个口令，正确则**切换**管理员权限。返回切换后的状态；口令不对返回 null。
     */
    fun tryAdminCode(input: String): Boolean? {
        if (!isAdminCode(input)) return null
        // A correct code toggles rather than sets, so entering it a second time revokes access.
        val now = !adminFlow.value
        kv.encode(KEY_ADMIN, now)
        adminFlow.value = now
        // 权限撤销时把原生开关复位
        if (now == false) setOriginalUi(false)
        return now
    }

    internal fun isAdminCode(input: String): Boolean {
        val t = input.trim()
        // Input shorter than six characters after trimming is rejected before hashing, and so is
        // everything if the constant is not 64 hex characters.
        if (t.length < 6 || adminCodeSha256.length != 64) return false
        val digest = MessageDigest.getInstance("SHA-256").digest(t.toByteArray())
        // Two lowercase hex digits per byte match the lowercased constant.
        val hex = digest.joinToString("") { "%02x".format(it) }
        return hex == adminCodeSha256
    }

    /** 同步完成标记。 */
    val syncDone = MutableStateFlow(false)

    /** 已连接开始时间（ms 时间戳，0=未记录）。 */
    var connectedAt: Long
        get() = kv.decodeLong("connected_at", 0L)
        set(v) { kv.encode("connected_at", v) }
}
