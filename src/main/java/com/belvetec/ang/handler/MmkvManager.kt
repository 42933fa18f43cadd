/*
 * Persists subscriptions, their server lists, server configs, settings and the selected server as
 * JSON strings in four multi-process MMKV stores. Lists of ids are read through one helper that
 * turns a missing or unparsable value into an empty mutable list. Server configs are keyed by guid
 * in their own store, while each subscription's guid list lives in the main store under a prefixed
 * key, so removeServers updates both.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.util.JsonUtil
import com.tencent.mmkv.MMKV

/**
 * The app's stores: subscriptions by id and their order, settings, server configs by guid, each
 * subscription's server list and the selected server.
 */
object MmkvManager {

    private const val KEY_SUBS_LIST = "subs_list"
    private const val KEY_SELECTED_SERVER = "selected_server"
    /**
     * Joined with a subscription id, so id abc gives the key server_list_abc.
     */
    private const val KEY_SERVER_LIST = "server_list_"

    private val mainStorage by lazy { MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE) }
    private val subStorage by lazy { MMKV.mmkvWithID("SUB", MMKV.MULTI_PROCESS_MODE) }
    private val serverStorage by lazy { MMKV.mmkvWithID("SERVER_CONFIG", MMKV.MULTI_PROCESS_MODE) }
    private val settingsStorage by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }

    /**
     * A missing key and bad JSON both give a fresh empty list, so callers can add to the result
     * without null checks.
     */
    private fun decodeList(kv: MMKV, key: String): MutableList<String> =
        kv.decodeString(key)?.let { JsonUtil.fromJsonSafe(it, Array<String>::class.java) }
            ?.toMutableList() ?: mutableListOf()

    fun decodeSubscription(subId: String): SubscriptionItem? =
        subStorage.decodeString(subId)?.let { JsonUtil.fromJsonSafe(it, SubscriptionItem::class.java) }

    fun encodeSubscription(subId: String, item: SubscriptionItem) {
        subStorage.encode(subId, JsonUtil.toJson(item))
    }

    fun decodeSubsList(): MutableList<String> = decodeList(mainStorage, KEY_SUBS_LIST)

    fun encodeSubsList(list: List<String>) {
        mainStorage.encode(KEY_SUBS_LIST, JsonUtil.toJson(list))
    }

    /** Removes the subscription, its place in the list and all of its servers. */
    fun removeSubscription(subId: String) {
        // Configs are deleted first, while the subscription's guid list can still be read.
        removeServers(decodeServerList(subId), subId)
        // removeServers leaves an empty list stored under this key, so the key itself is dropped
        // here.
        mainStorage.removeValueForKey(KEY_SERVER_LIST + subId)
        subStorage.removeValueForKey(subId)
        // List minus an element drops only its first occurrence.
        encodeSubsList(decodeSubsList() - subId)
    }

    fun encodeSettings(key: String, value: String) {
        settingsStorage.encode(key, value)
    }

    fun decodeServerList(subId: String): MutableList<String> = decodeList(mainStorage, KEY_SERVER_LIST + subId)

    fun encodeServerList(subId: String, guids: List<String>) {
        mainStorage.encode(KEY_SERVER_LIST + subId, JsonUtil.toJson(guids))
    }

    fun decodeServerConfig(guid: String): ProfileItem? =
        serverStorage.decodeString(guid)?.let { JsonUtil.fromJsonSafe(it, ProfileItem::class.java) }

    fun encodeServerConfig(guid: String, config: ProfileItem) {
        serverStorage.encode(guid, JsonUtil.toJson(config))
    }

    /** Deletes the configs of [guids] and drops them from [subId]'s list. */
    fun removeServers(guids: List<String>, subId: String) {
        guids.forEach { serverStorage.removeValueForKey(it) }
        // Re-reads the stored list instead of using guids, so other ids keep their order: stored
        // [a, b, c] minus {b} gives [a, c].
        encodeServerList(subId, decodeServerList(subId) - guids.toSet())
    }

    fun getSelectServer(): String? = mainStorage.decodeString(KEY_SELECTED_SERVER)

    fun setSelectServer(guid: String) {
        mainStorage.encode(KEY_SELECTED_SERVER, guid)
    }
}
