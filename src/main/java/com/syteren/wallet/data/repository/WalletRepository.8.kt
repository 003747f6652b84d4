package com.syteren.wallet.data.repository

import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.model.DeviceSession
import com.syteren.wallet.data.model.MerchantProject
import com.syteren.wallet.data.model.RiskSummary
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.data.remote.toFailure
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import retrofit2.Response

class WalletRepository {
    /**
     * A 404 means no sessions, so it becomes an empty list. Other errors pass through unchanged,
     * and a body without "data" also gives an empty list.
     */
    suspend fun deviceSessions(): Outcome<List<DeviceSession>> =
        when (val r = sessions()) {
            is Outcome.Ok -> Outcome.Ok(
                r.data["data"]?.jsonArray?.map {
                    val o = it.jsonObject
                    // A missing "id" throws here and fails the whole call instead of returning
                    // Err. Absent optional fields fall back to false, 0 or null.
                    DeviceSession(
                        id = o["id"]!!.jsonPrimitive.content,
                        current = o["current"]?.jsonPrimitive?.booleanOrNull ?: false,
                        createdAt = o["created_at"]?.jsonPrimitive?.longOrNull ?: 0,
                        userAgent = o["user_agent"]?.jsonPrimitive?.contentOrNull,
                        ip = o["ip"]?.jsonPrimitive?.contentOrNull,
                    )
                } ?: emptyList(),
            )
            is Outcome.Err -> if (r.httpStatus == 404) Outcome.Ok(emptyList())
                              else r
        }

    /**
     * Merchant projects, each carrying only the last 4 characters of its secret.
     */
    suspend fun merchantProjects(): Outcome<List<MerchantProject>> =
        when (val r = projects()) {
            is Outcome.Ok -> Outcome.Ok(
                r.data["data"]?.jsonArray?.map {
                    val o = it.jsonObject
                    // A missing "environment" reads as "test" and a missing "enabled" as false.
                    MerchantProject(
                        id = o["id"]!!.jsonPrimitive.content,
                        slug = o["slug"]?.jsonPrimitive?.contentOrNull,
                        environment = o["environment"]?.jsonPrimitive?.content ?: "test",
                        enabled = o["enabled"]?.jsonPrimitive?.booleanOrNull ?: false,
                        secretLast4 = o["secret_last4"]?.jsonPrimitive?.contentOrNull,
                    )
                } ?: emptyList(),
            )
            is Outcome.Err -> if (r.httpStatus == 404) Outcome.Ok(emptyList())
                              else r
        }

    /**
     * A score that is not an integer string, such as "7.5", becomes 0.
     */
    suspend fun merchantRisk(env: AppEnvironment): Outcome<RiskSummary> =
        when (val r = riskSummary(env)) {
            is Outcome.Ok -> Outcome.Ok(
                RiskSummary(
                    score = r.data["score"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
                    level = r.data["level"]?.jsonPrimitive?.content ?: "low",
                    alerts = r.data["alerts"]?.jsonArray?.mapNotNull {
                        // Alerts without a string "message" are dropped rather than kept as
                        // blanks.
                        it.jsonObject["message"]?.jsonPrimitive?.contentOrNull
                    } ?: emptyList(),
                ),
            )
            is Outcome.Err -> if (r.httpStatus == 404)
                // The same zero score, "low" level and empty alerts that missing fields produce.
                Outcome.Ok(RiskSummary(0, "low", emptyList()))
            else r
        }

    /**
     * jsonArray throws on non-array values, so those count as 0, like a null receiver or a missing
     * key.
     */
    private fun JsonObject?.countArray(key: String): Int =
        runCatching { this?.get(key)?.jsonArray?.size }.getOrNull() ?: 0

    /**
     * A successful response with no body still becomes Err, with no status attached.
     */
    private fun Response<JsonObject>.jsonOutcome(): Outcome<JsonObject> =
        if (isSuccessful) body()?.let { Outcome.Ok(it) } ?: Outcome.Err("Empty server response")
        else toFailure().let { Outcome.Err(it.message, it.code, it.httpStatus) }

    /**
     * Returns the first non-blank value found under the usual URL keys of a
     * wallet-api response, or null when none of them holds one.
     */
    private fun extractUrl(o: JsonObject): String? {
        // Order decides priority: when both "checkout_url" and "url" are present, "checkout_url"
        // wins.
        for (key in listOf("checkout_url", "url", "short_url", "hosted_url", "payment_url", "link")) {
            // Object or array values throw in jsonPrimitive and are skipped.
            val v = o[key]?.let { runCatching { it.jsonPrimitive.content }.getOrNull() }
            if (!v.isNullOrBlank()) return v
        }
        return null
    }

    /**
     * Rounds to two decimals, for example 12.3456 becomes 1234.56, then 1235, then 12.35.
     */
    private fun round2(v: Double) = Math.round(v * 100.0) / 100.0
}
