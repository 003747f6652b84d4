package com.syteren.wallet.data.repository

import com.syteren.wallet.data.model.LiveSession
import com.syteren.wallet.data.model.PosSale
import com.syteren.wallet.data.model.PosSalesSummary
import com.syteren.wallet.data.remote.SyteRenApi
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.data.remote.toFailure
import com.syteren.wallet.data.remote.toFriendlyMessage
import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class WalletRepository(private val api: SyteRenApi) {

    /** Status of a payment intent; "pending" when the response carries none. */
    suspend fun paymentStatus(id: String): Outcome<String> = runCatching<Outcome<String>> {
        val r = api.payment(id)
        if (!r.isSuccessful) {
            val failure = r.toFailure()
            Outcome.Err(failure.message, failure.code, failure.httpStatus)
        } else {
            Outcome.Ok(r.body()?.get("status")?.jsonPrimitive?.contentOrNull ?: "pending")
        }
    }.getOrElse { Outcome.Err(it.toFriendlyMessage()) }

    // ── POS analytics ──────────────────────────────────────────────────
    /** Sales summary for a range (totals + recent sales). Best-effort map. */
    suspend fun posSales(range: String): Outcome<PosSalesSummary> = runCatching<Outcome<PosSalesSummary>> {
        val r = api.posSales(range)
        if (!r.isSuccessful) {
            val failure = r.toFailure()
            return@runCatching Outcome.Err(failure.message, failure.code, failure.httpStatus)
        }
        // A missing body is a success with zero totals, labelled with the requested range.
        val body = r.body() ?: return@runCatching Outcome.Ok(PosSalesSummary(range, 0.0, 0, emptyList()))
        // The first key present wins even if it is not an array, and a non-array then yields no
        // sales rather than trying the next key.
        val arr = (body["sales"] ?: body["recent"] ?: body["data"])?.runCatching { jsonArray }?.getOrNull()
        // Sales without an id are dropped; an element that is not an object throws, and the whole
        // call becomes Err.
        val sales = arr?.mapNotNull { el ->
            val o = el.jsonObject
            val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            PosSale(
                id = id,
                status = o["status"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                amount = o["amount"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0,
                method = o["method"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                createdAt = parseEpoch(o["created_at"]),
            )
        } ?: emptyList()
        val totals = (body["totals"] ?: body["summary"])?.runCatching { jsonObject }?.getOrNull()
        // Key order sets priority: the first value that parses as a number wins, otherwise the sum
        // of the kept sales.
        val total = pickAmount(totals, listOf("total", "collected", "gross", "net", "amount"))
            ?: sales.sumOf { it.amount }
        // Falls back to the number of kept sales, not the raw array length.
        val count = listOf("count", "transactions", "sales_count")
            .firstNotNullOfOrNull { totals?.get(it)?.jsonPrimitive?.contentOrNull?.toIntOrNull() } ?: sales.size
        // A "range" that is not an object is swallowed here, so lookup moves on to "label" and
        // then the requested range.
        val label = body["range"]?.runCatching { jsonObject["label"]?.jsonPrimitive?.contentOrNull }
            ?.getOrNull()
            ?: body["label"]?.jsonPrimitive?.contentOrNull ?: range
        Outcome.Ok(PosSalesSummary(label, total, count, sales))
    }.getOrElse { Outcome.Err(it.toFriendlyMessage()) }

    private fun pickAmount(totals: JsonObject?, keys: List<String>): Double? {
        for (k in keys) {
            val v = totals?.get(k)?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()
            if (v != null) return v
        }
        return null
    }

    // Accepts epoch seconds, epoch millis or an ISO-8601 instant; 0 when unparseable.
    private fun parseEpoch(el: JsonElement?): Long {
        val s = el?.jsonPrimitive?.contentOrNull ?: return 0
        // Values above 1_000_000_000_000 are taken as millis and cut to seconds (1_700_000_000_000
        // → 1_700_000_000); smaller numbers pass through as seconds.
        s.toLongOrNull()?.let { return if (it > 1_000_000_000_000L) it / 1000 else it }
        return runCatching { Instant.parse(s).epochSecond }.getOrDefault(0L)
    }

    // ── Live sessions ──────────────────────────────────────────────────
    /** Live payment sessions; entries that don't parse are skipped. */
    suspend fun liveSessions(): Outcome<List<LiveSession>> = runCatching<Outcome<List<LiveSession>>> {
        val r = api.liveSessions()
        if (!r.isSuccessful) {
            val failure = r.toFailure()
            Outcome.Err(failure.message, failure.code, failure.httpStatus)
        } else {
            // A missing body or "data" gives an empty list; a non-array "data" throws and becomes
            // Err.
            Outcome.Ok(
                r.body()?.get("data")?.jsonArray
                    ?.mapNotNull { el -> parseSession(el.jsonObject) }
                    ?: emptyList()
            )
        }
    }.getOrElse { Outcome.Err(it.toFriendlyMessage()) }

}
