/*
 * Stores OkHttp cookies in a map keyed by name, domain and path. The map is filled once from
 * SecureStore when the jar is built and written back as a JSON list after each change. Responses
 * add live cookies and drop expired or empty ones. Each request first prunes expired entries, then
 * gets the cookies whose secure flag, domain and path fit its URL. All three public methods are
 * synchronized, so the map and its stored copy are updated under one lock.
 */
package com.syteren.wallet.data.remote

import com.syteren.wallet.data.local.SecureStore
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Persistent cookie jar backed by [SecureStore] so session cookies
 * survive app restarts.
 */
class PersistentCookieJar(private val store: SecureStore) : CookieJar {

    /**
     * Must stay above cache, because cache's initializer calls load(), which uses this instance,
     * and properties initialize in order.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val cache: MutableMap<String, CookieRecord> = load().associateBy { key(it) }.toMutableMap()

    @Serializable
    private data class CookieRecord(
        val name: String,
        val value: String,
        val domain: String,
        val path: String,
        val expiresAt: Long,
        val secure: Boolean,
        val hostOnly: Boolean,
    )

    /**
     * A cookie named sid for a.test on / gets the key sid|a.test|/, so a later cookie with the
     * same three parts replaces the stored one.
     */
    private fun key(r: CookieRecord) = "${r.name}|${r.domain}|${r.path}"

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        var changed = false
        for (c in cookies) {
            val rec = CookieRecord(c.name, c.value, c.domain, c.path, c.expiresAt, c.secure, c.hostOnly)
            // An expired or empty-valued cookie works as a delete of the stored cookie with the
            // same key.
            if (c.expiresAt > System.currentTimeMillis() && c.value.isNotEmpty()) {
                cache[key(rec)] = rec
            } else {
                cache.remove(key(rec))
            }
            changed = true
        }
        if (changed) persist()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        val expiredKeys = cache.values.filter { it.expiresAt <= now }
        if (expiredKeys.isNotEmpty()) {
            expiredKeys.forEach { cache.remove(key(it)) }
            persist()
        }
        return cache.values
            .filter { matches(it, url) }
            .mapNotNull { toCookie(it) }
    }

    private fun matches(rec: CookieRecord, url: HttpUrl): Boolean {
        if (rec.secure && !url.isHttps) return false
        val host = url.host
        // Without hostOnly, domain a.test matches x.a.test but not xa.test, because of the leading
        // dot.
        val domainOk = if (rec.hostOnly) host == rec.domain
        else host == rec.domain || host.endsWith(".${rec.domain}")
        if (!domainOk) return false
        return url.encodedPath.startsWith(rec.path)
    }

    private fun toCookie(rec: CookieRecord): Cookie? {
        val b = Cookie.Builder().name(rec.name).value(rec.value).path(rec.path).expiresAt(rec.expiresAt)
        if (rec.hostOnly) b.hostOnlyDomain(rec.domain) else b.domain(rec.domain)
        if (rec.secure) b.secure()
        return runCatching { b.build() }.getOrNull()
    }

    /** Remove all stored cookies. */
    @Synchronized
    fun clear() {
        cache.clear()
        store.putString(KEY, null)
    }

    private fun persist() {
        store.putString(KEY, json.encodeToString(ListSerializer(CookieRecord.serializer()), cache.values.toList()))
    }

    private fun load(): List<CookieRecord> {
        // Missing or undecodable stored data gives an empty jar.
        val raw = store.getString(KEY) ?: return emptyList()
        return runCatching { json.decodeFromString(ListSerializer(CookieRecord.serializer()), raw) }
            .getOrDefault(emptyList())
    }

    companion object { private const val KEY = "session_cookies" }
}
