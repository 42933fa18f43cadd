/*
 * Wraps several Xboard panel HTTP endpoints as blocking calls: each builds an OkHttp request
 * against FatbeeConfig.PANEL_URL, runs it through execute, and hands the response text to a
 * matching parse function. All requests share one lazily built client. execute turns a non-success
 * status into an XboardException that carries the server's own message when parseErrorMessage
 * finds one. The parsers read fields through the lenient stringField and longField helpers, and
 * most of them throw XboardException when required data is missing. The internal parse and compare
 * functions take plain strings and make no network call.
 */
package com.belvetec.ang.fatbee

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.Locale
import java.util.concurrent.TimeUnit

/** Synchronous Xboard panel API calls. */
object XboardApi {

    /**
     * Built on first use and then reused by every request, so all calls share the 15 s connect and
     * 20 s read timeouts.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /** Value sent as the Content-Language header. */
    private fun language(): String {
        if (Locale.getDefault().language.equals("", ignoreCase = true)) return ""
        return ""
    }

    /** POST /api/v1/passport/auth/login — email/password → auth_data. Blocking. */
    fun login(email: String, password: String): LoginResult {
        val body = FormBody.Builder()
            .add("email", email)
            .add("password", password)
            .build()
        val request = Request.Builder()
            .url("${FatbeeConfig.PANEL_URL}/api/v1/passport/auth/login")
            .post(body)
            .header("Accept", "application/json")
            .header("Content-Language", language())
            .build()
        // execute blocks the calling thread until the response arrives or a timeout fires.
        return execute(request) { json -> parseLogin(json) }
    }

    /** GET /api/v1/user/getSubscribe — auth_data → subscription info. Blocking. */
    fun getSubscribe(authData: String): SubscribeInfo {
        val request = Request.Builder()
            .url("${FatbeeConfig.PANEL_URL}/api/v1/user/getSubscribe")
            .get()
            .header("Accept", "application/json")
            .header("Content-Language", language())
            .header("Authorization", authData)
            .build()
        return execute(request) { json -> parseSubscribe(json) }
    }

    /**
     * POST /api/v1/passport/auth/getQuickLoginUrl — auth_data → a login URL
     * that redirects to the requested panel page.
     */
    fun getQuickLoginUrl(authData: String, page: String): String {
        val body = FormBody.Builder()
            .add("redirect", page)
            .build()
        val request = Request.Builder()
            .url("${FatbeeConfig.PANEL_URL}/api/v1/passport/auth/getQuickLoginUrl")
            .post(body)
            .header("Accept", "application/json")
            .header("Authorization", authData)
            .build()
        // parseQuickLoginUrl throws if the body carries no usable URL, so rewriting only ever sees
        // a non-blank string.
        val raw = execute(request) { json -> parseQuickLoginUrl(json) }
        // Only the part from /#/ onward is kept from the panel's answer, and the configured
        // PANEL_URL is put in front of it.
        return rewriteQuickLoginUrl(raw, FatbeeConfig.PANEL_URL)
    }

    /**
     * Inline, so the return inside use exits execute itself, and the response is closed only after
     * parse has finished.
     */
    private inline fun <T> execute(request: Request, parse: (String) -> T): T {
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Example: a 422 whose body has no errors and no message produces the text "HTTP
                // 422", with 422 passed along as the code.
                throw XboardException(parseErrorMessage(text) ?: "HTTP ${response.code}", response.code)
            }
            return parse(text)
        }
    }

    internal fun parseLogin(text: String): LoginResult {
        val data = dataObject(text)
        val authData = stringField(data, "auth_data")
        // dataObject has already rejected a missing data object, so this only catches a data
        // object without a usable auth_data.
        if (authData.isNullOrBlank()) throw XboardException(parseErrorMessage(text) ?: "Login failed")
        // A missing or non-primitive is_admin counts as false.
        val isAdmin = data.get("is_admin")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
        return LoginResult(authData, isAdmin)
    }

    internal fun parseSubscribe(text: String): SubscribeInfo {
        val data = dataObject(text)
        val subscribeUrl = stringField(data, "subscribe_url")
        // A blank or absent subscribe_url is treated as the user having no subscription, whatever
        // the other fields hold.
        if (subscribeUrl.isNullOrBlank()) throw XboardException("No subscription")
        val plan = data.get("plan")?.takeIf { it.isJsonObject }?.asJsonObject
        return SubscribeInfo(
            subscribeUrl = subscribeUrl,
            email = stringField(data, "email") ?: "",
            planName = plan?.let { stringField(it, "name") },
            upload = longField(data, "u") ?: 0,
            download = longField(data, "d") ?: 0,
            total = longField(data, "transfer_enable") ?: 0,
            expiredAt = longField(data, "expired_at")?.takeIf { it > 0 },
            resetDay = longField(data, "reset_day")?.toInt(),
            token = stringField(data, "token"),
        )
    }

    /**
     * GET /api/v1/user/notice/fetch — panel announcements.
     * The response is not always wrapped in a "data" array, so
     * [parseNotices] returns an empty list in that case.
     */
    fun fetchNotices(authData: String): List<Notice> {
        val request = Request.Builder()
            .url("${FatbeeConfig.PANEL_URL}/api/v1/user/notice/fetch?current=1")
            .get()
            .header("Accept", "application/json")
            .header("Content-Language", language())
            .header("Authorization", authData)
            .build()
        return execute(request) { json -> parseNotices(json) }
    }

    /** Latest released app version for the given subscription token. */
    fun getAndroidVersion(subscriptionToken: String): AppVersion? {
        val url = "${FatbeeConfig.PANEL_URL}/api/v1/client/app/getVersion"
            .toHttpUrl()
            .newBuilder()
            .addQueryParameter("token", subscriptionToken)
            .build()
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/json")
            .build()
        // parseAppVersion yields null for a malformed body, but an HTTP error status still throws
        // from execute.
        return execute(request) { json -> parseAppVersion(json) }
    }

    /**
     * GET /api/v1/user/invite/fetch — the user's invite codes.
     * Returns only the non-blank code strings with status 0; empty if none exist.
     */
    fun fetchInviteCodes(authData: String): List<String> {
        val request = Request.Builder()
            .url("${FatbeeConfig.PANEL_URL}/api/v1/user/invite/fetch")
            .get()
            .header("Accept", "application/json")
            .header("Content-Language", language())
            .header("Authorization", authData)
            .build()
        return execute(request) { json -> parseInviteCodes(json) }
    }

    /** GET /api/v1/user/invite/save — mint a new invite code. Blocking. */
    fun generateInviteCode(authData: String) {
        val request = Request.Builder()
            .url("${FatbeeConfig.PANEL_URL}/api/v1/user/invite/save")
            .get()
            .header("Accept", "application/json")
            .header("Content-Language", language())
            .header("Authorization", authData)
            .build()
        // The body is ignored, so success means only that execute did not throw on the status.
        execute(request) { }
    }

    internal fun parseInviteCodes(text: String): List<String> {
        val data = dataObject(text)
        val codes = data.get("codes")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: return emptyList()
        return codes.mapNotNull { el ->
            if (!el.isJsonObject) return@mapNotNull null
            val obj = el.asJsonObject
            // A missing or non-numeric status counts as 0 and keeps the code; for example, status
            // 1 drops the entry.
            val status = longField(obj, "status") ?: 0
            if (status != 0L) return@mapNotNull null
            // Codes that are blank or non-primitive are skipped, so the list can be shorter than
            // the array.
            stringField(obj, "code")?.takeIf { it.isNotBlank() }
        }
    }

    /** The public sign-up URL a given invite [code] points at. */
    fun inviteLink(code: String): String =
        FatbeeConfig.webUrl("register?code=$code")

    internal fun parseNotices(text: String): List<Notice> {
        // A missing or non-array "data" yields an empty list instead of an
        // error, so this does not go through dataObject (which requires "data").
        val root = try {
            // A body that is not a JSON object, such as a bare array, fails here and becomes a Bad
            // response error.
            JsonParser.parseString(text).asJsonObject
        } catch (_: Exception) {
            throw XboardException("Bad response")
        }
        val items = root.get("data")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: return emptyList()
        return items.mapNotNull { el ->
            if (!el.isJsonObject) return@mapNotNull null
            val obj = el.asJsonObject
            // Entries without a numeric id are dropped instead of being given a placeholder id.
            val id = longField(obj, "id") ?: return@mapNotNull null
            Notice(
                id = id,
                title = stringField(obj, "title").orEmpty(),
                content = stringField(obj, "content").orEmpty(),
                tags = obj.get("tags")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?.mapNotNull { if (it.isJsonPrimitive) it.asString else null }
                    ?: emptyList(),
                createdAt = longField(obj, "created_at") ?: 0,
            )
        }
    }

    internal fun parseAppVersion(text: String): AppVersion? {
        // Any failure in dataObject, whether bad JSON or a missing data object, gives null instead
        // of throwing.
        val data = runCatching { dataObject(text) }.getOrNull() ?: return null
        val version = stringField(data, "android_version")?.trim().orEmpty()
        val url = stringField(data, "android_download_url")?.trim().orEmpty()
        // Both fields are required after trimming; a version with only whitespace gives null.
        if (version.isEmpty() || url.isEmpty()) return null
        return AppVersion(version, url)
    }

    /**
     * True when [remote] is a strictly newer version than [local].
     * Parses the leading digits of each segment and never throws on odd
     * input — anything unparseable compares as 0.
     */
    internal fun isNewer(remote: String, local: String): Boolean {
        // Example: "v1.10" becomes [1, 10] and "1.2b" becomes [1, 2]; an empty or non-numeric
        // segment becomes 0.
        fun parts(s: String): List<Int> = s.trim().removePrefix("v").removePrefix("V")
            .split('.')
            .map { seg -> seg.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
        val r = parts(remote)
        val l = parts(local)
        // The shorter list is padded with 0, so "1.2" and "1.2.0" compare equal.
        val n = maxOf(r.size, l.size)
        for (i in 0 until n) {
            val rv = r.getOrElse(i) { 0 }
            val lv = l.getOrElse(i) { 0 }
            // The first differing segment decides, so remote "1.10" against local "1.9" gives true
            // because 10 > 9.
            if (rv != lv) return rv > lv
        }
        // Equal versions are not newer.
        return false
    }

    internal fun parseQuickLoginUrl(text: String): String {
        // This endpoint puts its payload in a bare `data` string (no nested
        // object); on error the panel's `message` is used instead.
        val root = try {
            JsonParser.parseString(text).asJsonObject
        } catch (_: Exception) {
            throw XboardException("Bad response")
        }
        val url = stringField(root, "data")
        if (url.isNullOrBlank()) {
            throw XboardException(stringField(root, "message") ?: "Bad response")
        }
        return url
    }

    /**
     * Keeps everything from the `/#/` marker onward and prepends the
     * configured [panelUrl]. Without the marker, or with a blank [panelUrl],
     * the URL is returned unchanged.
     */
    internal fun rewriteQuickLoginUrl(url: String, panelUrl: String): String {
        val hashIndex = url.indexOf("/#/")
        // Example: the URL "X/#/plan" with the configured panel URL P gives P followed by
        // "/#/plan".
        if (hashIndex < 0 || panelUrl.isBlank()) return url
        val origin = panelUrl.trimEnd(*charArrayOf())
        return origin + url.substring(hashIndex)
    }

    /**
     * Surfaces the server's own error message: the first entry under
     * `errors` if present, otherwise a non-blank top-level `message`.
     */
    internal fun parseErrorMessage(text: String): String? = try {
        val root = JsonParser.parseString(text).asJsonObject
        val errors = root.get("errors")?.takeIf { it.isJsonObject }?.asJsonObject
        val first = errors?.entrySet()?.firstOrNull()?.value
        // Only the first entry's first array element is used; other entries and messages are
        // ignored.
        val fromErrors = if (first != null && first.isJsonArray && first.asJsonArray.size() > 0) {
            first.asJsonArray[0].asString
        } else null
        fromErrors ?: stringField(root, "message")?.takeIf { it.isNotBlank() }
    } catch (_: Exception) {
        // Any exception, including a body that is not JSON or a first error that is not a string,
        // gives null, and callers then fall back to their own text.
        null
    }

    private fun dataObject(text: String): JsonObject {
        val root = try {
            JsonParser.parseString(text).asJsonObject
        } catch (_: Exception) {
            throw XboardException("Bad response")
        }
        // When data is absent or not an object, the panel's top-level message becomes the
        // exception text if one is present.
        return root.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
            ?: throw XboardException(stringField(root, "message") ?: "Bad response")
    }

    /**
     * JSON null, objects and arrays give null; numbers and booleans come back in their string
     * form.
     */
    private fun stringField(obj: JsonObject, key: String): String? =
        obj.get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun longField(obj: JsonObject, key: String): Long? {
        val el = obj.get(key)?.takeIf { it.isJsonPrimitive } ?: return null
        // A string primitive holding digits still parses; other strings and non-numeric values
        // give null instead of throwing.
        return runCatching { el.asLong }.getOrNull()
    }
}
