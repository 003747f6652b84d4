package com.syteren.wallet.data.repository

import com.syteren.wallet.data.model.LiveItem
import com.syteren.wallet.data.model.LiveSession
import com.syteren.wallet.data.remote.SyteRenApi
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.data.remote.toFailure
import com.syteren.wallet.data.remote.toFriendlyMessage
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class WalletRepository(
    private val api: SyteRenApi,
) {
    // ── Live selling sessions ────

    /** Creates a live session and returns the parsed session. */
    suspend fun createLiveSession(title: String, captureSource: String): Outcome<LiveSession> = try {
        val body = buildJsonObject {
            // Only the title is trimmed; the capture source is sent exactly as given.
            put("title", title.trim())
            put("capture_source", captureSource)
        }
        val r = api.createLiveSession(body)
        if (!r.isSuccessful) {
            // A non-success response keeps its message, code and HTTP status in the error.
            val f = r.toFailure(); Outcome.Err(f.message, f.code, f.httpStatus)
        } else {
            // An empty body on a successful response returns this error straight from the
            // function, so the catch below never sees it.
            val o = r.body() ?: return Outcome.Err("Empty session response")
            parseSession(o)?.let { Outcome.Ok(it) } ?: Outcome.Err("Bad session response")
        }
    } catch (t: Throwable) { Outcome.Err(t.toFriendlyMessage()) }

    /** Loads a live session plus its items. */
    suspend fun liveSessionDetail(id: String): Outcome<Pair<LiveSession, List<LiveItem>>> = try {
        val r = api.liveSession(id)
        if (!r.isSuccessful) {
            val f = r.toFailure(); Outcome.Err(f.message, f.code, f.httpStatus)
        } else {
            val o = r.body() ?: return Outcome.Err("Empty session detail")
            // The session and its "items" array are read from the same top-level object, and a
            // session that fails to parse fails the whole call.
            val session = parseSession(o) ?: return Outcome.Err("Bad session detail")
            // Items that fail to parse are skipped; a missing list yields no items.
            val items = o["items"]?.jsonArray?.mapNotNull { parseLiveItem(it.jsonObject) }.orEmpty()
            Outcome.Ok(session to items)
        }
    } catch (t: Throwable) { Outcome.Err(t.toFriendlyMessage()) }

    /** Sets the status of a live session. */
    suspend fun setLiveStatus(id: String, status: String): Outcome<Unit> = try {
        val r = api.setLiveSessionStatus(id, buildJsonObject { put("status", status) })
        // Any successful status counts as done; the response body is not read.
        if (!r.isSuccessful) { val f = r.toFailure(); Outcome.Err(f.message, f.code, f.httpStatus) } else Outcome.Ok(Unit)
    } catch (t: Throwable) { Outcome.Err(t.toFriendlyMessage()) }

    /** Adds an item to a live session. */
    suspend fun addLiveItem(id: String, code: String, name: String, price: Double): Outcome<Unit> = try {
        val body = buildJsonObject {
            put("code", code.trim())
            put("name", name.trim())
            put("price", round2(price))
        }
        val r = api.addLiveItem(id, body)
        if (!r.isSuccessful) { val f = r.toFailure(); Outcome.Err(f.message, f.code, f.httpStatus) } else Outcome.Ok(Unit)
    } catch (t: Throwable) { Outcome.Err(t.toFriendlyMessage()) }

}
