/*
 * Stand-in for the account panel, which can't be had here: an HTTP server on 127.0.0.1 serving
 * every endpoint XboardApi calls and the subscription it hands out, all computed from the small
 * data below. Run it alone with main, or start it in-process with Panel.start.
 */
package panel

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class Panel private constructor(private val server: HttpServer) {

    private class Account(val password: String, val plan: String, val u: Long, val d: Long, val total: Long) {
        val token = UUID.randomUUID().toString().replace("-", "")
        val invites = mutableListOf<Map<String, Any>>(mapOf("code" to "USED0001", "status" to 1))
    }

    /**
     * Here the accounts are a fixed in-memory map with one entry, and invite codes added at
     * runtime are lost when the process ends. The real panel keeps its users in its database.
     */
    private val accounts = mapOf(
        "demo@sampleproxy.example" to Account("demo123456", "Pro", 1L shl 30, 2L shl 30, 100L shl 30),
    )
    private val sessions = ConcurrentHashMap<String, String>()
    private val nodes = listOf("Hong Kong 01" to "hk1.example", "Japan 01" to "jp1.example", "Singapore 01" to "sg1.example")
    private val notices = listOf(
        mapOf("id" to 1, "title" to "Welcome", "content" to "**Hello** <br/>world", "tags" to listOf("通知"), "created_at" to 1767225600),
        mapOf("id" to 2, "title" to "Maintenance", "content" to "# Tonight", "tags" to listOf("弹窗"), "created_at" to 1767312000),
    )
    private val gson = Gson()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> ex.use { runCatching { route(it) }.onFailure { e -> reply(ex, 500, mapOf("message" to e.toString())) } } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val query = form(ex.requestURI.rawQuery)
        val path = ex.requestURI.path
        when (path) {
            "/api/v1/passport/auth/login" -> {
                val body = form(ex.requestBody.readBytes().decodeToString())
                val email = body["email"].orEmpty()
                when {
                    email.isBlank() -> reply(ex, 422, mapOf("message" to "invalid", "errors" to mapOf("email" to listOf("邮箱不能为空"))))
                    accounts[email]?.password != body["password"] -> reply(ex, 400, mapOf("message" to "邮箱或密码错误"))
                    else -> {
                        val auth = "Bearer " + UUID.randomUUID()
                        sessions[auth] = email
                        ok(ex, mapOf("auth_data" to auth, "is_admin" to false))
                    }
                }
            }
            "/api/v1/client/subscribe" -> {
                val acc = accounts.values.firstOrNull { it.token == query["token"] } ?: return reply(ex, 403, mapOf("message" to "token is error"))
                val left = (acc.total - acc.u - acc.d) / (1L shl 30)
                val links = listOf("trojan://${acc.token}@127.0.0.1:443#" + enc("剩余流量：$left GB"), "trojan://${acc.token}@127.0.0.1:443#" + enc("套餐到期：长期有效")) +
                    nodes.mapIndexed { i, (name, host) ->
                        if (i == 1) "vmess://" + b64(gson.toJson(mapOf("v" to "2", "ps" to name, "add" to host, "port" to "443", "id" to acc.token)))
                        else "trojan://${acc.token}@$host:443#" + enc(name)
                    }
                send(ex, 200, b64(links.joinToString("\n")))
            }
            "/api/v1/client/app/getVersion" -> {
                if (accounts.values.none { it.token == query["token"] }) return reply(ex, 403, mapOf("message" to "token is error"))
                // The version and download link are fixed here, while the real panel returns the
                // values set in its settings.
                ok(ex, mapOf("android_version" to "1.2.0", "android_download_url" to "$url/download/app-1.2.0.apk"))
            }
            else -> {
                val email = ex.requestHeaders.getFirst("Authorization")?.let { sessions[it] } ?: return reply(ex, 403, mapOf("message" to "未登录或登陆已过期"))
                val acc = accounts.getValue(email)
                when (path) {
                    "/api/v1/user/getSubscribe" -> ok(ex, mapOf(
                        "subscribe_url" to "$url/api/v1/client/subscribe?token=${acc.token}", "email" to email,
                        "plan" to mapOf("name" to acc.plan), "u" to acc.u, "d" to acc.d, "transfer_enable" to acc.total,
                        "expired_at" to null, "reset_day" to 1, "token" to acc.token,
                    ))
                    "/api/v1/user/notice/fetch" -> reply(ex, 200, mapOf("data" to notices, "total" to notices.size))
                    "/api/v1/user/invite/fetch" -> ok(ex, mapOf("codes" to acc.invites.toList()))
                    "/api/v1/user/invite/save" -> {
                        acc.invites += mapOf("code" to UUID.randomUUID().toString().take(8), "status" to 0)
                        ok(ex, true)
                    }
                    "/api/v1/passport/auth/getQuickLoginUrl" -> {
                        val page = form(ex.requestBody.readBytes().decodeToString())["redirect"] ?: "dashboard"
                        // The link points at a host that can't resolve rather than at the panel's
                        // own address, unlike the real panel, so opening it leads nowhere.
                        reply(ex, 200, mapOf("data" to "https://panel-internal.invalid/#/$page?verify=${UUID.randomUUID()}"))
                    }
                    else -> reply(ex, 404, mapOf("message" to "Not found"))
                }
            }
        }
    }

    private fun form(text: String?): Map<String, String> = text.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    private fun ok(ex: HttpExchange, data: Any) = reply(ex, 200, mapOf("data" to data))

    private fun reply(ex: HttpExchange, code: Int, body: Any) {
        ex.responseHeaders.add("Content-Type", "application/json")
        send(ex, code, gson.toJson(body))
    }

    private fun send(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        /** Starts a panel on 127.0.0.1:[port]; 0 takes a free port. */
        fun start(port: Int = 0) = Panel(HttpServer.create(InetSocketAddress("127.0.0.1", port), 0))
    }
}

fun main(args: Array<String>) {
    val panel = Panel.start(args.firstOrNull()?.toInt() ?: 8080)
    println("panel stand-in on ${panel.url}; account demo / demo123456")
}
