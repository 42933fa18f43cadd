/*
 * Stores the login session in its own MMKV store: auth data, a display account name, the
 * subscription id, and the last subscription info with its save time. Only the info is mirrored in
 * a state flow; the other values are read from storage on every access. saveInfo and clear keep
 * storage and that flow in step.
 */
package com.belvetec.ang.fatbee

import com.tencent.mmkv.MMKV
import com.belvetec.ang.util.JsonUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 登录会话存储 —— 隔离在独立 MMKV，不动上游 SettingsManager。
 * 存：authData（auth_data）+ 输入的账号展示名 + 订阅 ID + 订阅信息。
 */
object FatbeeSession {

    private val kv by lazy { MMKV.mmkvWithID("fatbee_session", MMKV.MULTI_PROCESS_MODE) }

    private const val KEY_AUTH = "auth_data"
    private const val KEY_ACCOUNT = "account"
    private const val KEY_SUB_ID = "sub_id"
    private const val KEY_INFO = "subscribe_info"
    private const val KEY_INFO_TIME = "subscribe_info_time"

    /**
     * Blank stored auth data reads as null, so isLoggedIn is false for it.
     */
    val authData: String? get() = kv.decodeString(KEY_AUTH)?.ifBlank { null }
    val account: String get() = kv.decodeString(KEY_ACCOUNT).orEmpty()
    val isLoggedIn: Boolean get() = authData != null

    fun saveLogin(authData: String, typedAccount: String) {
        kv.encode(KEY_AUTH, authData)
        kv.encode(KEY_ACCOUNT, AccountName.display(typedAccount)) // 存展示名
    }

    fun saveInfo(info: SubscribeInfo) {
        kv.encode(KEY_INFO, JsonUtil.toJson(info))
        kv.encode(KEY_INFO_TIME, System.currentTimeMillis())
        infoFlow.value = info // 推给 UI
    }

    /** 订阅 ID：空白视为未设置；置 null 即删除。 */
    var subscriptionId: String?
        get() = kv.decodeString(KEY_SUB_ID)?.ifBlank { null }
        set(v) { if (v == null) kv.removeValueForKey(KEY_SUB_ID) else kv.encode(KEY_SUB_ID, v) }

    // 订阅信息是状态流：saveInfo() / clear() 时同步推送。
    private val infoFlow by lazy { MutableStateFlow(lastInfo()) }
    val info: StateFlow<SubscribeInfo?> get() = infoFlow.asStateFlow()

    /** 最近一次保存的订阅信息（可能已过期）。 */
    fun lastInfo(): SubscribeInfo? =
        kv.decodeString(KEY_INFO)?.let { JsonUtil.fromJsonSafe(it, SubscribeInfo::class.java) }

    fun clear() {
        // Logout drops auth, the subscription id and the info but keeps the account name, so that
        // name stays readable after clear.
        kv.removeValuesForKeys(arrayOf(KEY_AUTH, KEY_SUB_ID, KEY_INFO, KEY_INFO_TIME))
        infoFlow.value = null // 推给 UI：登出后回空态
    }
}
