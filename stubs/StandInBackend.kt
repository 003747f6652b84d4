/*
 * Stand-in for the app's backend (the wapi service behind BuildConfig.SYTEREN_BASE_URL), for runs and
 * tests only. It is NOT the real service: plain HTTP on 127.0.0.1 (JDK HttpServer), state in memory,
 * every answer computed from that state. It serves the routes SyteRenApi.kt calls, in the shapes the
 * repository parsers read, plus test hooks under /__sim/ that play the payer or the device user.
 *
 * Seed (password "wallet123" for every account):
 *  - m_kape    "Kape Corner"       owner@kape.test     active, verified, stage live, no 2FA, dashboard_env live;
 *                                                       live 25,000.00 (three top-ups), test 5,000.00
 *  - m_nena    "Tindahan ni Nena"  nena@tindahan.test  active, 2FA code 246810, live 8,000.00
 *  - m_dormant "Sari-Sari Sleep"   dormant@sleep.test  inactive, email unverified, stage test: not eligible,
 *                                                       transfers to it fail
 *
 * Hooks (no session needed; each answers the changed object):
 *  - POST /__sim/payment-links/{id}/pay  {"amount"? for an open link}: a payment on the link; the
 *    wallet of the link's environment gets a credit ("top_up" for a top-up link, else "payment")
 *  - POST /__sim/payments/{id}/pay  {"status":"failed"}?: settles a pending POS payment and credits it
 *  - POST /__sim/expire-sessions: drops every session, so the next call answers 401
 *  - POST /__sim/credit  {"email","amount","environment","description"?}: an incoming payment arrives
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Starts the stand-in once and hands out its base URL, `http://127.0.0.1:<port>/`. */
object StandInBackend {
    private var server: HttpServer? = null
    private var url = ""

    /** Starts on [port] (0 picks a free one); later calls return the first URL. */
    @Synchronized
    fun start(port: Int = 0): String {
        if (server != null) return url
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { StandInWapi.handle(it) }
        s.start()
        server = s
        url = "http://127.0.0.1:${s.address.port}/"
        return url
    }
}

/** Runs the stand-in alone on args[0] (default 8080) until the process is stopped. */
fun main(args: Array<String>) {
    println(
        "Stand-in backend (not the real service) at " +
            "${StandInBackend.start(args.firstOrNull()?.toIntOrNull() ?: 8080)}",
    )
    StandInWapi.merchants.forEach { m ->
        println(
            "  ${m.email} / ${m.password}  ${m.name}" +
                " (${m.id}, ${m.status}${m.twoFactorCode?.let { ", 2FA $it" } ?: ""})" +
                "  live ${money(StandInWapi.balance(m.id, "live"))}" +
                "  test ${money(StandInWapi.balance(m.id, "test"))}",
        )
    }
    Thread.currentThread().join()
}

private typealias Rec = MutableMap<String, JsonElement>

private fun r2(v: Double) = Math.round(v * 100.0) / 100.0
private fun money(v: Double) = String.format(Locale.ROOT, "%.2f", v)
private fun now() = Instant.now().epochSecond
private fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map(::js))
    else -> JsonPrimitive(v.toString())
}
private fun rec(vararg kv: Pair<String, Any?>): Rec =
    kv.filter { it.second != null }.associateTo(LinkedHashMap()) { it.first to js(it.second) }
private fun obj(vararg kv: Pair<String, Any?>) = JsonObject(rec(*kv))
/** The public form of a row: keys starting with '_' (secrets) stay inside. */
private fun Map<String, JsonElement>.out() = JsonObject(filterKeys { !it.startsWith("_") })
private fun Map<String, JsonElement>.s(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
private fun Map<String, JsonElement>.d(k: String) = s(k)?.toDoubleOrNull()
private fun Map<String, JsonElement>.b(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
private fun Map<String, JsonElement>.objects(k: String) = (this[k] as? JsonArray)?.map { it.jsonObject }.orEmpty()
private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)

/** The stand-in itself: the seeded accounts, the in-memory state and the routes. */
private object StandInWapi {
    class Fail(val status: Int, val code: String, message: String) : Exception(message)
    class Reply(val status: Int, val body: ByteArray, val type: String = "application/json", val cookie: String? = null)
    class Merchant(
        val id: String,
        val name: String,
        val email: String,
        val password: String,
        val status: String,
        val twoFactorCode: String?,
        val dashboardEnv: String,
        val emailVerified: Boolean,
        val stage: String,
    )
    class Session(
        val id: String,
        val merchant: Merchant,
        val createdMillis: Long,
        val userAgent: String?,
        val ip: String?,
    )

    /** One request: its route, query, JSON body and session cookie. */
    class Req(val ex: HttpExchange) {
        val method: String = ex.requestMethod.uppercase()
        val segments = ex.requestURI.rawPath.trim('/').split('/').map(::decode)
        val path = segments.joinToString("/")
        val q: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
        val base = "http://${ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${ex.localAddress.port}"}/"
        val token = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("syteren_session=") }?.substringAfter('=')
        val body: JsonObject by lazy {
            val text = ex.requestBody.readBytes().decodeToString()
            if (text.isBlank()) JsonObject(emptyMap())
            else runCatching { Json.parseToJsonElement(text).jsonObject }
                .getOrElse { throw Fail(400, "invalid_json", "The body is not a JSON object.") }
        }
        var args: List<String> = emptyList()

        /** True when the request is [m] on [pattern], where each '*' segment is captured into [args]. */
        fun on(m: String, pattern: String): Boolean {
            val ps = pattern.split('/')
            if (m != method || ps.size != segments.size) return false
            if (ps.indices.any { ps[it] != "*" && ps[it] != segments[it] }) return false
            args = ps.indices.filter { ps[it] == "*" }.map { segments[it] }
            return true
        }
    }

    private fun Map<String, JsonElement>.need(k: String) =
        s(k)?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(422, "validation_error", "$k is required")
    private fun invalid(message: String): Nothing = throw Fail(422, "validation_error", message)

    val merchants = listOf(
        Merchant("m_kape", "Kape Corner", "owner@kape.test", "wallet123", "active", null, "live", true, "live"),
        Merchant(
            "m_nena",
            "Tindahan ni Nena",
            "nena@tindahan.test",
            "wallet123",
            "active",
            "246810",
            "live",
            true,
            "live",
        ),
        Merchant(
            "m_dormant",
            "Sari-Sari Sleep",
            "dormant@sleep.test",
            "wallet123",
            "inactive",
            null,
            "test",
            false,
            "test",
        ),
    )
    private val fees = mapOf("gcash" to 15.0, "bank_transfer" to 25.0)
    private val stopWords = setOf(
        "with", "that", "this", "from", "have", "your", "also", "sell", "sells", "selling",
        "shop", "store", "open", "daily", "come", "visit", "order", "near", "here", "where",
        "best", "every", "more", "than", "they", "them",
    )
    private val rng = SecureRandom()
    private val sessions = LinkedHashMap<String, Session>()      // cookie token → session
    private val challenges = HashMap<String, Merchant>()         // pending 2FA challenge → merchant
    private val balances = HashMap<String, Double>()              // "merchant/env" → available PHP
    private val tables = HashMap<String, MutableList<Rec>>()      // table name → rows, oldest first
    private val replays = HashMap<String, JsonObject>()           // "merchant/idempotency key" → first answer
    private val orderSettings = HashMap<String, BooleanArray>()   // "merchant/env" → form, pickup, delivery
    private val fbPages = HashMap<String, String>()               // merchant id → connected page name
    private val fbStates = HashMap<String, String>()              // login_url state → merchant id

    init {
        val t = Instant.now()
        credit("m_kape", "live", 15_000.0, "top_up", "Wallet top-up via instapay_qr", t.minus(4, ChronoUnit.DAYS))
        credit("m_kape", "live", 7_500.0, "top_up", "Wallet top-up via gcash_qr", t.minus(2, ChronoUnit.DAYS))
        credit("m_kape", "live", 2_500.0, "top_up", "Wallet top-up via maya", t.minus(5, ChronoUnit.HOURS))
        credit("m_kape", "test", 5_000.0, "top_up", "Test funds", t.minus(3, ChronoUnit.DAYS))
        credit("m_nena", "live", 8_000.0, "top_up", "Wallet top-up via gcash_qr", t.minus(1, ChronoUnit.DAYS))
    }

    fun balance(mid: String, env: String) = balances["$mid/$env"] ?: 0.0
    private fun id(prefix: String) =
        prefix + "_" + (1..14).map { "abcdefghijklmnopqrstuvwxyz0123456789"[rng.nextInt(36)] }.joinToString("")
    private fun table(name: String) = tables.getOrPut(name) { mutableListOf() }
    private fun add(name: String, row: Rec) = row.also { table(name) += it }
    private fun rows(name: String, mid: String, env: String?) =
        table(name).filter { it.s("merchant_id") == mid && (env == null || it.s("environment") == env) }
    private fun own(name: String, m: Merchant, id: String) =
        table(name).firstOrNull { it.s("id") == id && it.s("merchant_id") == m.id }
            ?: throw Fail(404, "not_found", "Nothing in $name has the ID $id.")
    private fun delete(name: String, m: Merchant, id: String) =
        own(name, m, id).let { table(name).remove(it); obj("id" to id, "deleted" to true) }
    private fun list(rows: List<Map<String, JsonElement>>) = obj("data" to rows.map { it.out() })

    /**
     * Moves [amount] in or out of a wallet and appends the ledger row that records it, under the id of what it
     * records.
     */
    private fun ledger(
        mid: String,
        env: String,
        credit: Boolean,
        amount: Double,
        kind: String,
        description: String,
        at: Instant,
        rowId: String,
    ): Rec {
        val balance = r2(balance(mid, env) + if (credit) amount else -amount)
        balances["$mid/$env"] = balance
        return add(
            "ledger",
            rec(
                "id" to rowId,
                "merchant_id" to mid,
                "environment" to env,
                "direction" to if (credit) "credit" else "debit",
                "amount" to money(amount),
                "currency" to "PHP",
                "running_balance" to money(balance),
                "kind" to kind,
                "description" to description,
                "created_at" to at.truncatedTo(ChronoUnit.SECONDS).toString(),
            ),
        )
    }
    private fun credit(
        mid: String,
        env: String,
        amount: Double,
        kind: String,
        description: String,
        at: Instant = Instant.now(),
        rowId: String = id("le"),
    ) =
        ledger(mid, env, true, amount, kind, description, at, rowId)
    private fun debit(mid: String, env: String, amount: Double, kind: String, description: String, rowId: String): Rec {
        if (balance(mid, env) < amount) throw Fail(422, "insufficient_balance", "The wallet balance is too low.")
        return ledger(mid, env, false, amount, kind, description, Instant.now(), rowId)
    }

    /** Marks a payment succeeded and credits its merchant's wallet. */
    private fun settle(p: Rec, kind: String, description: String): Rec {
        val row = credit(
            p.s("merchant_id")!!,
            p.s("environment")!!,
            p.d("amount")!!,
            kind,
            description,
            rowId = p.s("id")!!,
        )
        p["status"] = js("succeeded"); p["paid_at"] = js(now()); p["ledger_entry_id"] = row["id"]!!
        return p
    }

    private fun newPayment(m: Merchant, env: String, amount: Double, vararg extra: Pair<String, Any?>) = add(
        "payments",
        rec(
            "id" to id("pay"),
            "object" to "payment",
            "merchant_id" to m.id,
            "environment" to env,
            "amount" to r2(amount),
            "currency" to "PHP",
            "status" to "pending",
            "created" to now(),
            *extra,
        ),
    )

    fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(this) {
                when (val out = route(Req(ex))) {
                    is Reply -> out
                    else -> Reply(200, out.toString().toByteArray())
                }
            }
        } catch (e: Exception) {
            val f = e as? Fail ?: Fail(if (e is IllegalArgumentException) 400 else 500, "bad_request", e.toString())
            Reply(f.status, obj("error" to obj("code" to f.code, "message" to f.message)).toString().toByteArray())
        }
        try {
            ex.responseHeaders.add("Content-Type", reply.type)
            reply.cookie?.let { ex.responseHeaders.add("Set-Cookie", it) }
            ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            ex.responseBody.write(reply.body)
        } finally {
            ex.close()
        }
    }

    private fun signIn(r: Req, m: Merchant): Reply {
        val token = id("tok") + id("")
        sessions[token] = Session(
            id("ses"),
            m,
            System.currentTimeMillis(),
            r.ex.requestHeaders.getFirst("User-Agent"),
            r.ex.remoteAddress.address.hostAddress,
        )
        return Reply(
            200,
            """{"ok":true}""".toByteArray(),
            cookie = "syteren_session=$token; Path=/; HttpOnly; SameSite=Lax",
        )
    }

    private fun route(r: Req): Any = with(r) {
        when {
            on("POST", "wapi/auth/login") -> {
                val m = merchants.firstOrNull {
                    it.email.equals(body.s("email")?.trim(), ignoreCase = true) && it.password == body.s("password")
                } ?: throw Fail(401, "invalid_credentials", "Email or password is incorrect.")
                if (m.twoFactorCode == null) signIn(r, m)
                else id("ch").also { challenges[it] = m }.let {
                    obj("ok" to false, "twofa_required" to true, "challenge" to it)
                }
            }
            on("POST", "wapi/auth/2fa") -> {
                val m = challenges[body.s("challenge")]
                    ?: throw Fail(401, "invalid_challenge", "That sign-in has expired. Sign in again.")
                if (body.s("code")?.trim() != m.twoFactorCode) {
                    throw Fail(401, "invalid_code", "That code is not right.")
                }
                challenges.remove(body.s("challenge"))
                signIn(r, m)
            }
            on("POST", "wapi/auth/logout") -> {
                sessions.remove(token)
                Reply(200, "{}".toByteArray(), cookie = "syteren_session=; Path=/; Max-Age=0; HttpOnly")
            }
            path.startsWith("__sim/") -> sim(r)
            on("GET", "live/fb/login") -> {
                val mid = fbStates.remove(q["state"]) ?: throw Fail(400, "invalid_state", "This connect link has expired.")
                val m = merchants.first { it.id == mid }
                fbPages[m.id] = "${m.name} Page"
                Reply(
                    200,
                    "<html><body>Connected ${m.name} Page. You can go back to the app.</body></html>".toByteArray(),
                    "text/html; charset=utf-8",
                )
            }
            !path.startsWith("wapi/") -> throw Fail(404, "not_found", "No route for $method /$path")
            else -> wapi(
                r,
                sessions[token ?: ""] ?: throw Fail(401, "unauthenticated", "Your session has ended. Sign in again."),
            )
        }
    }

    private fun sim(r: Req): Any = with(r) {
        when {
            on("POST", "__sim/payment-links/*/pay") -> {
                val link = table("links").firstOrNull { it.s("id") == args[0] }
                    ?: throw Fail(404, "not_found", "No such payment link.")
                val m = merchants.first { it.id == link.s("merchant_id") }
                val amount = link.d("amount")
                    ?: body.d("amount")?.takeIf { it > 0 }
                    ?: invalid("This link is open; send an amount.")
                val topUp = link.s("kind") == "top_up"
                val p = newPayment(
                    m,
                    link.s("environment")!!,
                    amount,
                    "link_id" to link.s("id"),
                    "source" to if (topUp) "top_up" else "payment_link",
                    "method" to (link.s("method") ?: body.s("method") ?: "qrph"),
                    "description" to link.s("description"),
                )
                settle(p, if (topUp) "top_up" else "payment",
                    if (topUp) "Wallet top-up via ${p.s("method")}" else "Payment: ${link.s("description")}").out()
            }
            on("POST", "__sim/payments/*/pay") -> {
                val p = table("payments").firstOrNull { it.s("id") == args[0] }
                    ?: throw Fail(404, "not_found", "No such payment.")
                when {
                    p.s("status") != "pending" -> p.out()
                    body.s("status") == "failed" -> p.also { it["status"] = js("failed") }.out()
                    else -> settle(p, "payment", "POS sale ${p.s("id")}").out()
                }
            }
            on("POST", "__sim/expire-sessions") ->
                obj("expired" to sessions.size).also { sessions.clear(); challenges.clear() }
            on("POST", "__sim/credit") -> {
                val m = merchants.firstOrNull { it.email.equals(body.s("email")?.trim(), ignoreCase = true) }
                    ?: throw Fail(404, "not_found", "No such merchant.")
                val env = body.s("environment") ?: "live"
                if (env != "live" && env != "test") invalid("environment must be live or test")
                val amount = body.d("amount")?.takeIf { it > 0 } ?: invalid("amount must be more than 0")
                val description = body.s("description") ?: "Incoming payment"
                settle(
                    newPayment(
                        m,
                        env,
                        amount,
                        "source" to "incoming",
                        "method" to "instapay",
                        "description" to description,
                    ),
                    "payment",
                    description,
                )
                table("ledger").last().out()
            }
            else -> throw Fail(404, "not_found", "No hook for $method /$path")
        }
    }

    private fun wapi(r: Req, session: Session): Any = with(r) {
        val m = session.merchant
        val env by lazy {
            (q["environment"] ?: body.s("environment") ?: m.dashboardEnv).also {
                if (it != "live" && it != "test") invalid("environment must be live or test")
            }
        }
        when {
            on("GET", "wapi/me") -> obj(
                "user" to obj(
                    "type" to "merchant",
                    "id" to m.id,
                    "email" to m.email,
                    "email_verified" to m.emailVerified,
                    "business_name" to m.name,
                    "status" to m.status,
                    "stage" to m.stage,
                    "dashboard_env" to m.dashboardEnv,
                ),
            )
            on("GET", "wapi/auth/sessions") -> list(
                sessions.filterValues { it.merchant == m }.map { (t, s) ->
                    rec(
                        "id" to s.id,
                        "current" to (t == token),
                        "created_at" to s.createdMillis,
                        "user_agent" to s.userAgent,
                        "ip" to s.ip,
                    )
                },
            )
            on("DELETE", "wapi/auth/sessions") -> {
                val e = sessions.entries.firstOrNull { it.value.merchant == m && it.value.id == body.s("session_id") }
                    ?: throw Fail(404, "not_found", "No such session.")
                sessions.remove(e.key)
                obj("id" to e.value.id, "revoked" to true)
            }
            on("GET", "wapi/wallet/me") ->
                obj("merchant_id" to m.id, "live" to wallet(m, "live"), "test" to wallet(m, "test"))
            on("GET", "wapi/wallet/recipient") -> recipient(q["ref"]).let {
                obj(
                    "recipient" to obj(
                        "merchant_id" to it.id,
                        "business_name" to it.name,
                        "eligible" to (it.status == "active"),
                        "status" to it.status,
                    ),
                )
            }
            on("POST", "wapi/wallet/transfer") -> transfer(r, m, env)
            on("GET", "wapi/wallet/transfers") ->
                list(
                    table("transfers")
                        .filter { (it.s("from") == m.id || it.s("to") == m.id) && it.s("environment") == env }
                        .asReversed(),
                )
            on("GET", "wapi/payouts") -> obj(
                "object" to "list",
                "data" to rows("payouts", m.id, env).asReversed().map { it.out() },
                "has_more" to false,
            )
            on("POST", "wapi/payouts") -> payout(r, m, env)
            on("POST", "wapi/payment-links") -> {
                val amount = body.d("amount")
                val topUp = body.s("method") != null || body.s("description") == "Wallet top-up"
                if ((amount ?: 1.0) <= 0 || topUp && amount == null) {
                    throw Fail(422, "invalid_amount", "Enter an amount more than 0.")
                }
                val id = id("pl")
                add(
                    "links",
                    rec(
                        "id" to id,
                        "object" to "payment_link",
                        "merchant_id" to m.id,
                        "environment" to env,
                        "description" to (body.s("description")?.takeIf { it.isNotBlank() } ?: "Quick sale"),
                        "amount" to amount?.let(::r2),
                        "currency" to "PHP",
                        "method" to body.s("method"),
                        "kind" to if (topUp) "top_up" else "collect",
                        "status" to "active",
                        "checkout_url" to "${base}pay/$id",
                        "created" to now(),
                    ),
                ).out()
            }
            on("GET", "wapi/payment-links/*/payments") ->
                own("links", m, args[0]).let { l ->
                    list(table("payments").filter { it.s("link_id") == l.s("id") }.asReversed())
                }
            on("GET", "wapi/payments/*") -> own("payments", m, args[0]).out()
            on("POST", "wapi/pos/charge") -> posCharge(r, m, env)
            on("GET", "wapi/pos/sales") -> posSales(m, q["range"] ?: "today")
            on("GET", "wapi/products") -> list(rows("products", m.id, env))
            on("POST", "wapi/products") -> add(
                "products",
                rec(
                    "id" to id("prod"),
                    "merchant_id" to m.id,
                    "environment" to env,
                    "name" to body.need("name"),
                    "price" to r2(
                        body.d("price")?.takeIf { it >= 0 } ?: invalid("price must be a number of 0 or more"),
                    ),
                    "currency" to "PHP",
                    "category" to body.s("category"),
                    "created" to now(),
                ),
            ).out()
            on("DELETE", "wapi/products/*") -> delete("products", m, args[0])
            on("GET", "wapi/customisations") -> list(rows("customisations", m.id, env))
            on("POST", "wapi/customisations") -> {
                val type = body.s("type") ?: "radio"
                if (type !in setOf("radio", "checkbox", "dropdown", "text")) {
                    invalid("type must be radio, checkbox, dropdown or text")
                }
                val options = if (type == "text") emptyList()
                    else body.objects("options").map {
                        obj("label" to it.need("label"), "price_delta" to r2(it.d("price_delta") ?: 0.0))
                    }
                if (type != "text" && options.isEmpty()) invalid("a $type group needs at least one option")
                add(
                    "customisations",
                    rec(
                        "id" to id("cg"),
                        "merchant_id" to m.id,
                        "environment" to env,
                        "name" to body.need("name"),
                        "type" to type,
                        "required" to (body.b("required") ?: false),
                        "options" to options,
                        "created" to now(),
                    ),
                ).out()
            }
            on("DELETE", "wapi/customisations/*") -> delete("customisations", m, args[0])
            on("GET", "wapi/order-settings") -> orderSettings(m, env)
            on("PUT", "wapi/order-settings") -> {
                val s = orderSettings.getOrPut("${m.id}/$env") { booleanArrayOf(false, true, false) }
                val nested = body["fulfilment"] as? JsonObject
                body.b("order_form_enabled")?.let { s[0] = it }
                (body.b("fulfilment_pickup") ?: nested?.b("pickup"))?.let { s[1] = it }
                (body.b("fulfilment_delivery") ?: nested?.b("delivery"))?.let { s[2] = it }
                orderSettings(m, env)
            }
            on("GET", "wapi/customers") -> list(rows("customers", m.id, env).map { c ->
                if (q["stats"] != "1") c else {
                    val paid = table("payments").filter {
                        it.s("customer_id") == c.s("id") && it.s("status") == "succeeded"
                    }
                    c + mapOf(
                        "payments_count" to js(paid.size),
                        "total_spent" to js(r2(paid.sumOf { it.d("amount")!! })),
                    )
                }
            })
            on("POST", "wapi/customers") -> add(
                "customers",
                rec(
                    "id" to id("cus"),
                    "merchant_id" to m.id,
                    "environment" to env,
                    "name" to body.need("name"),
                    "email" to body.s("email"),
                    "phone" to body.s("phone"),
                    "created" to now(),
                ),
            ).out()
            on("GET", "wapi/invoices") -> list(rows("invoices", m.id, env).asReversed())
            on("POST", "wapi/invoices") -> {
                val description = body.need("description")
                val lines = body.objects("line_items").ifEmpty { invalid("line_items needs at least one line") }
                val amount = r2(lines.sumOf { (it.d("quantity") ?: 1.0) * (it.d("unit_amount") ?: 0.0) })
                if (amount <= 0) throw Fail(422, "invalid_amount", "The invoice total must be more than 0.")
                val id = id("inv")
                add(
                    "invoices",
                    rec(
                        "id" to id,
                        "number" to String.format(Locale.ROOT, "INV-%04d", rows("invoices", m.id, null).size + 1),
                        "merchant_id" to m.id,
                        "environment" to env,
                        "status" to "open",
                        "amount" to amount,
                        "currency" to "PHP",
                        "description" to description,
                        "line_items" to lines,
                        "url" to "${base}invoices/$id",
                        "created" to now(),
                    ),
                ).out()
            }
            on("GET", "wapi/refunds") -> list(rows("refunds", m.id, env).asReversed())
            on("POST", "wapi/refunds") -> refund(r, m)
            on("GET", "wapi/cashiers") -> list(rows("cashiers", m.id, null))
            on("POST", "wapi/cashiers") -> add(
                "cashiers",
                rec(
                    "id" to id("cash"),
                    "merchant_id" to m.id,
                    "name" to body.need("name"),
                    "has_pin" to false,
                    "status" to "active",
                    "created" to now(),
                ),
            ).out()
            on("PUT", "wapi/cashiers/*/pin") -> own("cashiers", m, args[0]).let { c ->
                val pin = body.s("pin")?.takeIf { it.matches(Regex("\\d{4,6}")) }
                    ?: invalid("pin must be 4 to 6 digits")
                c["_pin"] = js(pin); c["has_pin"] = js(true); c.out()
            }
            on("DELETE", "wapi/cashiers/*") -> delete("cashiers", m, args[0])
            on("GET", "wapi/api-keys") -> list(rows("api_keys", m.id, null))
            on("POST", "wapi/api-keys") -> {
                val secret = "sk_${env}_" + id("").drop(1) + id("").drop(1)
                val key = add(
                    "api_keys",
                    rec(
                        "id" to id("key"),
                        "merchant_id" to m.id,
                        "environment" to env,
                        "label" to (body.s("label")?.takeIf { it.isNotBlank() } ?: "API key"),
                        "scopes" to (body["scopes"] ?: js(listOf("read"))),
                        "last4" to secret.takeLast(4),
                        "created" to now(),
                        "_secret" to secret,
                    ),
                )
                JsonObject(key.out() + ("secret_key" to js(secret)))
            }
            on("DELETE", "wapi/api-keys/*") ->
                delete("api_keys", m, args[0]).let { obj("id" to args[0], "revoked" to true) }
            on("GET", "wapi/webhooks") -> obj("endpoints" to rows("webhooks", m.id, env).map { it.out() })
            on("POST", "wapi/webhooks") -> {
                val url = body.need("url").takeIf { it.startsWith("https://") || it.startsWith("http://") }
                    ?: invalid("url must start with http:// or https://")
                val e = add("webhooks", rec("id" to id("we"), "merchant_id" to m.id, "environment" to env, "url" to url,
                    "description" to body.s("description"), "status" to "enabled", "created" to now()))
                val d = add(
                    "deliveries",
                    rec(
                        "id" to id("whd"),
                        "merchant_id" to m.id,
                        "endpoint_id" to e.s("id"),
                        "event" to "webhook_endpoint.created",
                        "status" to "pending",
                        "attempts" to 1,
                        "created" to now(),
                    ),
                )
                JsonObject(e.out() + ("deliveries" to js(listOf(d.out()))))
            }
            on("POST", "wapi/webhooks/deliveries/*/replay") -> own("deliveries", m, args[0]).let { d ->
                d["attempts"] = js(d.d("attempts")!!.toInt() + 1)
                d["status"] = js("pending")
                d["replayed_at"] = js(now())
                d.out()
            }
            on("GET", "wapi/me/reports/sales") ->
                obj("environment" to env, "currency" to "PHP", "summary" to summary(m, env))
            on("GET", "wapi/me/reports/sales.csv") ->
                Reply(200, salesCsv(m, env).toByteArray(), "text/csv; charset=utf-8")
            on("GET", "wapi/me/reports/sales.pdf") -> Reply(200, salesPdf(m, env), "application/pdf")
            on("GET", "wapi/projects") -> list(rows("projects", m.id, null))
            on("POST", "wapi/projects") -> {
                val slug = body.s("slug")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
                    ?: "${m.id.removePrefix("m_")}-$env-${rows("projects", m.id, null).size + 1}"
                if (!slug.matches(Regex("[a-z0-9][a-z0-9-]{1,47}"))) invalid("slug may hold only a-z, 0-9 and '-'")
                if (table("projects").any { it.s("slug") == slug }) throw Fail(409, "slug_taken", "That slug is taken.")
                val secret = "psk_${env}_" + id("").drop(1) + id("").drop(1)
                val p = add(
                    "projects",
                    rec(
                        "id" to id("proj"),
                        "merchant_id" to m.id,
                        "slug" to slug,
                        "environment" to env,
                        "enabled" to true,
                        "secret_last4" to secret.takeLast(4),
                        "created" to now(),
                        "_secret" to secret,
                    ),
                )
                JsonObject(p.out() + ("secret_key" to js(secret)))
            }
            on("GET", "wapi/risk/summary") -> risk(m, env)
            on("POST", "wapi/store/generate") -> store(r, m, env)
            on("GET", "wapi/live/fb/connect") ->
                id("st").let { fbStates[it] = m.id; obj("login_url" to "${base}live/fb/login?state=$it") }
            on("POST", "wapi/live/fb/connect") ->
                obj("connected" to (m.id in fbPages), "page" to fbPages[m.id]?.let { obj("name" to it) })
            on("GET", "wapi/live/sessions") ->
                obj("data" to rows("live_sessions", m.id, null).asReversed().map(::liveSession))
            on("POST", "wapi/live/sessions") -> {
                val source = body.s("capture_source") ?: "manual"
                if (source != "fb" && source != "manual") invalid("capture_source must be fb or manual")
                if (source == "fb" && m.id !in fbPages) {
                    throw Fail(422, "fb_not_connected", "Connect a Facebook page first.")
                }
                liveSession(
                    add(
                        "live_sessions",
                        rec(
                            "id" to id("live"),
                            "merchant_id" to m.id,
                            "title" to body.need("title"),
                            "status" to "draft",
                            "capture_source" to source,
                            "page" to fbPages[m.id]?.takeIf { source == "fb" },
                            "created" to now(),
                        ),
                    ),
                )
            }
            on("GET", "wapi/live/sessions/*") -> liveSession(own("live_sessions", m, args[0]))
            on("PATCH", "wapi/live/sessions/*") -> own("live_sessions", m, args[0]).let { s ->
                val status = body.need("status").lowercase()
                if (status !in setOf("draft", "live", "paused", "ended")) {
                    invalid("status must be draft, live, paused or ended")
                }
                s["status"] = js(status); liveSession(s)
            }
            on("POST", "wapi/live/sessions/*/items") -> own("live_sessions", m, args[0]).let { s ->
                val code = body.need("code").uppercase()
                if (table("live_items").any { it.s("session_id") == s.s("id") && it.s("code") == code }) {
                    throw Fail(409, "duplicate_code", "Code $code is already in this session.")
                }
                add(
                    "live_items",
                    rec(
                        "id" to id("li"),
                        "session_id" to s.s("id"),
                        "code" to code,
                        "name" to body.need("name"),
                        "price" to r2(
                            body.d("price")?.takeIf { it >= 0 } ?: invalid("price must be a number of 0 or more"),
                        ),
                        "created" to now(),
                    ),
                ).out()
            }
            else -> throw Fail(404, "not_found", "No route for $method /$path")
        }
    }

    private fun wallet(m: Merchant, env: String) = obj(
        "available_php" to balance(m.id, env),
        "balances" to mapOf("PHP" to balance(m.id, env)),
        "recent" to rows("ledger", m.id, env).asReversed().take(50).map { it.out() },
    )

    private fun recipient(ref: String?) =
        ref?.trim()?.let { x -> merchants.firstOrNull { it.id == x || it.email.equals(x, ignoreCase = true) } }
            ?: throw Fail(404, "recipient_not_found", "No merchant matches that email or ID.")

    private fun transfer(r: Req, m: Merchant, env: String): JsonObject {
        val key = r.body.s("idempotency_key")?.let { "${m.id}/transfer/$it" }
        key?.let { replays[it] }?.let { return it }
        val amount = r.body.d("amount") ?: 0.0
        if (amount < 1 || amount > 50_000) throw Fail(422, "invalid_amount", "Send between 1 and 50,000.")
        val to = recipient(r.body.s("to"))
        if (to == m) throw Fail(422, "self_transfer", "You can't send to your own wallet.")
        if (to.status != "active") throw Fail(422, "recipient_inactive", "${to.name} can't receive transfers.")
        val note = r.body.s("note")?.takeIf { it.isNotBlank() }
        val transferId = id("tr")
        debit(m.id, env, amount, "transfer", "Transfer to ${to.name}" + (note?.let { ": $it" } ?: ""), transferId)
        credit(
            to.id,
            env,
            amount,
            "transfer",
            "Transfer from ${m.name}" + (note?.let { ": $it" } ?: ""),
            rowId = transferId,
        )
        return add(
            "transfers",
            rec(
                "id" to transferId,
                "object" to "transfer",
                "from" to m.id,
                "to" to to.id,
                "environment" to env,
                "amount" to r2(amount),
                "currency" to "PHP",
                "status" to "succeeded",
                "note" to note,
                "created" to now(),
            ),
        ).out().also { if (key != null) replays[key] = it }
    }

    private fun payout(r: Req, m: Merchant, env: String): JsonObject {
        val key = r.ex.requestHeaders.getFirst("Idempotency-Key")?.let { "${m.id}/payout/$it" }
        key?.let { replays[it] }?.let { return it }
        val method = r.body.s("method").orEmpty()
        val fee = fees[method] ?: throw Fail(422, "unsupported_provider", "Payouts by '$method' are not supported.")
        val amount = r2(r.body.d("amount") ?: 0.0)
        if (amount <= fee) throw Fail(422, "amount_below_fee", "The amount must be more than the ${money(fee)} fee.")
        val payoutId = id("po")
        debit(m.id, env, amount, "payout", "Payout via $method", payoutId)
        val destination = (r.body["destination"] as? JsonObject).orEmpty().mapValues {
            (it.value as? JsonPrimitive)?.content ?: it.value.toString()
        }
        return add(
            "payouts",
            rec(
                "id" to payoutId,
                "object" to "payout",
                "merchant_id" to m.id,
                "environment" to env,
                "amount" to amount,
                "currency" to "PHP",
                "status" to "pending",
                "method" to method,
                "provider" to method,
                "destination" to destination,
                "description" to r.body.s("description"),
                "fee_amount" to fee,
                "net_amount" to r2(amount - fee),
                "created" to now(),
            ),
        )
            .out().also { if (key != null) replays[key] = it }
    }

    private fun posCharge(r: Req, m: Merchant, env: String): JsonObject {
        val lines = r.body.objects("lines").ifEmpty { invalid("lines needs at least one line") }
        val subtotal = r2(lines.sumOf { (it.d("quantity") ?: 1.0) * (it.d("unit_amount") ?: 0.0) })
        val discount = r2(minOf(r.body.d("discount_amount") ?: 0.0, subtotal))
        val service = r2((subtotal - discount) * (r.body.d("service_charge_pct") ?: 0.0) / 100)
        val total = r2(subtotal - discount + service)
        if (total <= 0) throw Fail(422, "invalid_amount", "The total must be more than 0.")
        val p = newPayment(
            m,
            env,
            total,
            "source" to "pos",
            "method" to (r.body.s("method") ?: "qrph"),
            "customer_id" to r.body.s("customer_id"),
            "description" to (r.body.s("note") ?: lines.first().s("description")),
            "lines" to lines,
            "subtotal" to subtotal,
            "discount" to discount,
            "service_charge" to service,
        )
        return obj(
            "payment_id" to p.s("id"),
            "checkout_url" to "${r.base}pay/${p.s("id")}",
            "subtotal" to subtotal,
            "discount" to discount,
            "service_charge" to service,
            "total" to total,
            "status" to "pending",
        )
    }

    /** POS payments of both environments (the route carries no environment) created inside [range]. */
    private fun posSales(m: Merchant, range: String): JsonObject {
        val zone = ZoneId.of("Asia/Manila")
        val today = LocalDate.now(zone).atStartOfDay(zone).toEpochSecond()
        val end = now() + 1
        val (label, from, to) = when (range) {
            "today" -> Triple("Today", today, end)
            "yesterday" -> Triple("Yesterday", today - 86_400, today)
            "7d" -> Triple("Last 7 days", end - 7 * 86_400, end)
            "30d" -> Triple("Last 30 days", end - 30 * 86_400, end)
            else -> invalid("range must be today, yesterday, 7d or 30d")
        }
        val sales = rows("payments", m.id, null)
            .filter { it.s("source") == "pos" && it.s("created")!!.toLong() in from until to }
            .asReversed()
        val paid = sales.filter { it.s("status") == "succeeded" }
        return obj(
            "range" to obj("key" to range, "label" to label),
            "label" to label,
            "totals" to obj("total" to r2(paid.sumOf { it.d("amount")!! }), "count" to paid.size),
            "sales" to sales.map {
                obj(
                    "id" to it.s("id"),
                    "status" to it.s("status"),
                    "amount" to it.d("amount"),
                    "method" to it.s("method"),
                    "environment" to it.s("environment"),
                    "created_at" to it["created"],
                )
            },
        )
    }

    private fun refund(r: Req, m: Merchant): JsonObject {
        val p = table("payments").firstOrNull {
            it.s("id") == r.body.s("payment_id")?.trim() && it.s("merchant_id") == m.id
        } ?: throw Fail(404, "payment_not_found", "No payment with that ID.")
        if (p.s("status") != "succeeded") {
            throw Fail(422, "payment_not_refundable", "Only a succeeded payment can be refunded.")
        }
        val left = r2(p.d("amount")!! - (p.d("amount_refunded") ?: 0.0))
        val amount = r2(r.body.d("amount") ?: left)
        if (amount <= 0 || amount > left) {
            throw Fail(422, "invalid_amount", "The refund must be between 0.01 and ${money(left)}.")
        }
        val env = p.s("environment")!!
        val refundId = id("re")
        debit(m.id, env, amount, "refund", "Refund for ${p.s("id")}", refundId)
        p["amount_refunded"] = js(r2(amount + (p.d("amount_refunded") ?: 0.0)))
        if (amount == left) p["status"] = js("refunded")
        return add(
            "refunds",
            rec(
                "id" to refundId,
                "merchant_id" to m.id,
                "environment" to env,
                "payment_id" to p.s("id"),
                "reason" to (r.body.s("reason")?.takeIf { it.isNotBlank() } ?: "requested_by_customer"),
                "amount" to amount,
                "currency" to "PHP",
                "status" to "succeeded",
                "created" to now(),
            ),
        ).out()
    }

    private fun orderSettings(m: Merchant, env: String) =
        orderSettings.getOrPut("${m.id}/$env") { booleanArrayOf(false, true, false) }.let {
            obj("order_form_enabled" to it[0], "fulfilment" to obj("pickup" to it[1], "delivery" to it[2]))
        }

    /** Sales are the merchant's payments in [env], top-ups aside. */
    private fun sales(m: Merchant, env: String) = rows("payments", m.id, env).filter { it.s("source") != "top_up" }

    private fun summary(m: Merchant, env: String): JsonObject {
        val sales = sales(m, env)
        val settled = sales.filter { it.s("status") == "succeeded" || it.s("status") == "refunded" }
        val gross = r2(settled.sumOf { it.d("amount")!! })
        return obj(
            "gross_volume" to gross,
            "transactions" to settled.size,
            "avg_ticket" to if (settled.isEmpty()) 0.0 else r2(gross / settled.size),
            "failed" to sales.count { it.s("status") == "failed" },
            "pending" to sales.count { it.s("status") == "pending" },
            "refunded" to sales.count { (it.d("amount_refunded") ?: 0.0) > 0 },
            "refunded_amount" to r2(rows("refunds", m.id, env).sumOf { it.d("amount")!! }),
        )
    }

    private fun salesCsv(m: Merchant, env: String) = buildString {
        append("id,created,source,method,status,amount,currency,description\n")
        sales(m, env).forEach { p ->
            val description = p.s("description").orEmpty().replace("\"", "\"\"")
            append(
                "${p.s("id")},${Instant.ofEpochSecond(p.s("created")!!.toLong())},${p.s("source")}," +
                    "${p.s("method")},${p.s("status")},",
            )
            append("${money(p.d("amount")!!)},PHP,\"$description\"\n")
        }
    }

    /** A one-page PDF listing the summary, written by hand: five objects, an xref table, a trailer. */
    private fun salesPdf(m: Merchant, env: String): ByteArray {
        val s = summary(m, env)
        val lines = listOf(
            "Sales report - ${m.name}",
            "Environment: $env",
            "Gross volume: PHP ${money(s.d("gross_volume")!!)}",
            "Transactions: ${s.s("transactions")}",
            "Average ticket: PHP ${money(s.d("avg_ticket")!!)}",
            "Failed: ${s.s("failed")}",
            "Pending: ${s.s("pending")}",
            "Refunded payments: ${s.s("refunded")} (PHP ${money(s.d("refunded_amount")!!)})",
        )
        val text = lines.joinToString(" T* ", "BT /F1 12 Tf 16 TL 72 770 Td ", " ET") { line ->
            "(" +
                line.filter { it.code in 32..126 }.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") +
                ") Tj"
        }
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R " +
                "/Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${text.length} >>\nstream\n$text\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        )
        val pdf = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = pdf.length
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", it)) }
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return pdf.toString().toByteArray(Charsets.ISO_8859_1)
    }

    /** Score 0–100 from the failed and refunded shares of the sales, plus the account's standing. */
    private fun risk(m: Merchant, env: String): JsonObject {
        val sales = sales(m, env).filter { it.s("status") != "pending" }
        val failed = sales.count { it.s("status") == "failed" }
        val refunds = sales.count { (it.d("amount_refunded") ?: 0.0) > 0 }
        val failShare = if (sales.isEmpty()) 0.0 else failed.toDouble() / sales.size
        val refundShare = if (sales.isEmpty()) 0.0 else refunds.toDouble() / sales.size
        val score = minOf(
            100,
            Math.round(failShare * 60 + refundShare * 40).toInt() + if (m.status == "active") 0 else 30,
        )
        val alerts = listOfNotNull(
            "${Math.round(failShare * 100)}% of payments failed ($failed of ${sales.size})."
                .takeIf { failShare >= 0.2 },
            "${Math.round(refundShare * 100)}% of payments were refunded ($refunds of ${sales.size})."
                .takeIf { refundShare >= 0.1 },
            "The account is ${m.status}.".takeIf { m.status != "active" },
        )
        return obj("score" to score, "level" to when { score < 30 -> "low"; score < 60 -> "medium"; else -> "high" },
            "alerts" to alerts.map { obj("message" to it) }, "environment" to env)
    }

    /** A store page for the business: its catalogue, or items taken from the description when it has none. */
    private fun store(r: Req, m: Merchant, env: String): JsonObject {
        val name = r.body.need("business_name")
        val description = r.body.s("description")?.trim().orEmpty()
        val slug = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { m.id.replace('_', '-') }
        val url = "${r.base}store/$slug"
        val catalogue = rows("products", m.id, env)
            .map {
                obj("name" to it.s("name"), "price" to it.d("price"), "category" to (it.s("category") ?: "Featured"))
            }
        val products = catalogue.ifEmpty {
            description.split(Regex("[^\\p{L}]+")).map { it.lowercase() }.distinct()
                .filter { w -> w.length >= 4 && w !in stopWords && listOf("ly", "ed", "ing").none { w.endsWith(it) } }
                .take(4)
                .map { w ->
                    obj(
                        "name" to w.replaceFirstChar { it.titlecase(Locale.ROOT) },
                        "price" to 49.0 + 10 * w.length,
                        "category" to "Featured",
                    )
                }
        }
        val tagline = description.split(Regex("(?<=[.!?])\\s+")).first().ifBlank { "Order from $name" }.take(120)
        return obj(
            "store_url" to url,
            "qr" to url,
            "slug" to slug,
            "tagline" to tagline,
            "environment" to env,
            "products" to products,
        )
    }

    private fun liveSession(s: Rec): JsonObject {
        val items = table("live_items").filter { it.s("session_id") == s.s("id") }.map { it.out() }
        return JsonObject(s.out() + mapOf("item_count" to js(items.size), "items" to js(items)))
    }
}
