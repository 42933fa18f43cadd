package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import com.google.gson.JsonParser
import java.io.IOException
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** Imports a subscription's share links as server configs. */
object AngConfigManager {

    data class SubscriptionUpdateResult(val configCount: Int)

    private val client by lazy { OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build() }

    /**
     * Downloads the subscription and replaces its servers with the share links it lists. A failed
     * download keeps the old servers and counts 0.
     */
    fun updateConfigViaSub(cache: SubscriptionCache): SubscriptionUpdateResult {
        val text = try {
            val request = Request.Builder().url(cache.subscription.url)
                .apply { if (cache.subscription.userAgent.isNotBlank()) header("User-Agent", cache.subscription.userAgent) }
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                response.body?.string().orEmpty()
            }
        } catch (e: Exception) {
            LogUtil.e("com.belvetec.ang", "subscription download failed", e)
            return SubscriptionUpdateResult(0)
        }
        val configs = decodeBase64(text).lines().mapNotNull { parseShareLink(it.trim()) }
        MmkvManager.removeServers(MmkvManager.decodeServerList(cache.guid), cache.guid)
        val guids = configs.map { config -> Utils.getUuid().also { MmkvManager.encodeServerConfig(it, config) } }
        MmkvManager.encodeServerList(cache.guid, guids)
        return SubscriptionUpdateResult(guids.size)
    }

    /** The decoded text when [text] is base64, else [text] itself. */
    private fun decodeBase64(text: String): String = try {
        String(Base64.getDecoder().decode(text.filterNot { it.isWhitespace() }.replace('-', '+').replace('_', '/')))
    } catch (_: IllegalArgumentException) {
        text
    }

    /** A share link `scheme://…#remarks`; vmess:// carries base64 JSON named by its "ps". */
    private fun parseShareLink(link: String): ProfileItem? {
        if (!link.contains("://")) return null
        val remarks = if (link.startsWith("vmess://")) {
            runCatching { JsonParser.parseString(decodeBase64(link.removePrefix("vmess://"))).asJsonObject.get("ps").asString }
                .getOrNull() ?: return null
        } else {
            URLDecoder.decode(link.substringAfter('#', ""), "UTF-8")
        }
        return ProfileItem(remarks, link)
    }
}
