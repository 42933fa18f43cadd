/*
 * Keeps notices and the latest app-version result in a shared MMKV store and exposes them as state
 * flows for the UI. Callers push fresh data through saveNotices and saveVersion, each of which
 * writes JSON first and then updates its flow. Unread state is a single high-water id, while
 * auto-popup state is a separate comma-separated set of ids, so a notice can be read but still
 * unpopped. Update prompts are suppressed per dismissed version string.
 */
package com.belvetec.ang.fatbee

import com.tencent.mmkv.MMKV
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.util.JsonUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 公告 + 版本更新的本地状态。
 *
 * 公告「已读」用 max(id)：seenId 记下已读到的最大 id，更大的 id 即未读。
 * 版本更新缓存最近一次接口结果，仅当比当前应用版本新时才对外发布。
 */
object FatbeeNews {

    private val kv by lazy { MMKV.mmkvWithID("fatbee_prefs", MMKV.MULTI_PROCESS_MODE) }
    private const val KEY_NOTICES = "notices"
    private const val KEY_SEEN_ID = "notice_seen_id"
    private const val KEY_POPPED = "notice_popped_ids"
    private const val KEY_VERSION = "app_version"
    private const val KEY_VERSION_DISMISSED = "app_version_dismissed"

    // ---------- 公告 ----------

    private val noticesFlow by lazy {
        MutableStateFlow(
            kv.decodeString(KEY_NOTICES)?.let {
                // A stored string that fails to parse yields null, so the flow starts with an
                // empty list.
                JsonUtil.fromJsonSafe(it, Array<Notice>::class.java)?.toList()
            }.orEmpty()
        )
    }
    val notices: StateFlow<List<Notice>> get() = noticesFlow.asStateFlow()

    private val seenIdFlow by lazy { MutableStateFlow(kv.decodeLong(KEY_SEEN_ID, 0L)) }
    val seenId: StateFlow<Long> get() = seenIdFlow.asStateFlow()

    fun saveNotices(list: List<Notice>) {
        kv.encode(KEY_NOTICES, JsonUtil.toJson(list))
        noticesFlow.value = list
    }

    /** 把 seenId 推到当前最大 id → 清零未读。 */
    fun markAllSeen() {
        // With no notices there is nothing to mark. The id only ever moves up, so a shorter or
        // older list never lowers seenId; e.g. seenId 5 with ids 3 and 7 becomes 7.
        val maxId = noticesFlow.value.maxOfOrNull { it.id } ?: return
        if (maxId > seenIdFlow.value) {
            kv.encode(KEY_SEEN_ID, maxId)
            seenIdFlow.value = maxId
        }
    }

    /** 取一条「该自动弹一次」的公告（弹窗公告且未弹过），取 id 最大的一条。 */
    fun nextPopup(): Notice? {
        val popped = poppedIds()
        return noticesFlow.value
            .filter { it.isPopup && it.id !in popped }
            .maxByOrNull { it.id }
    }

    /** 记下某条公告已弹过，下次不再自动弹。 */
    fun markPopped(id: Long) {
        // Reads the whole set, adds the id and rewrites it, so a duplicate id collapses inside the
        // set.
        kv.encode(KEY_POPPED, (poppedIds() + id).joinToString(","))
    }

    /**
     * Blank or malformed pieces are dropped by toLongOrNull, so an empty or missing value gives an
     * empty set.
     */
    private fun poppedIds(): Set<Long> =
        kv.decodeString(KEY_POPPED).orEmpty()
            .split(',').mapNotNull { it.trim().toLongOrNull() }.toSet()

    // ---------- 版本更新 ----------

    private val updateFlow by lazy {
        MutableStateFlow(
            kv.decodeString(KEY_VERSION)?.let {
                JsonUtil.fromJsonSafe(it, AppVersion::class.java)
            }?.takeIf { it.isNewerThanApp() }
        )
    }
    val update: StateFlow<AppVersion?> get() = updateFlow.asStateFlow()

    fun saveVersion(v: AppVersion?) {
        if (v == null) kv.removeValueForKey(KEY_VERSION) else kv.encode(KEY_VERSION, JsonUtil.toJson(v))
        // A version that is not newer is still stored, but it is published as null, so no update
        // is shown.
        updateFlow.value = v?.takeIf { it.isNewerThanApp() }
    }

    /** 这一版是否该弹（没在「暂不」里点过同名版本）。 */
    fun shouldPromptUpdate(v: AppVersion): Boolean =
        kv.decodeString(KEY_VERSION_DISMISSED) != v.version

    fun dismissUpdate(v: AppVersion) {
        kv.encode(KEY_VERSION_DISMISSED, v.version)
    }

    private fun AppVersion.isNewerThanApp(): Boolean =
        XboardApi.isNewer(version, BuildConfig.VERSION_NAME)
}
