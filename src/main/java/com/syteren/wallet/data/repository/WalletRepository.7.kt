package com.syteren.wallet.data.repository

import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.remote.SyteRenApi
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.data.remote.toFailure
import com.syteren.wallet.data.remote.toFriendlyMessage
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Every call returns an Outcome, and any Throwable is caught and turned into an Err.
 */
class WalletRepository(private val api: SyteRenApi) {

    // region Exports / Sessions / Projects

    suspend fun salesExport(env: AppEnvironment, pdf: Boolean): Outcome<ByteArray> = try {
        val response = if (pdf) api.salesPdf(env.api) else api.salesCsv(env.api)
        if (response.isSuccessful) {
            // Explicit type arguments make Ok an Outcome<ByteArray> so the elvis branch
            // type-checks. A missing body becomes an Err, but a zero-byte body is still Ok.
            response.body()?.bytes()?.let<ByteArray, Outcome<ByteArray>> { Outcome.Ok(it) }
                ?: Outcome.Err("Empty export response")
        } else {
            val failure = response.toFailure()
            // Only HTTP failures carry the error code and status. Thrown errors below keep just a
            // message.
            Outcome.Err(failure.message, failure.code, failure.httpStatus)
        }
    } catch (e: Throwable) {
        Outcome.Err(e.toFriendlyMessage())
    }

    suspend fun sessions(): Outcome<JsonObject> = try {
        jsonOutcome(api.sessions())
    } catch (e: Throwable) {
        Outcome.Err(e.toFriendlyMessage())
    }

    suspend fun revokeSession(id: String): Outcome<JsonObject> = try {
        val body = buildJsonObject { put("session_id", id) }
        jsonOutcome(api.revokeSession(body))
    } catch (e: Throwable) {
        Outcome.Err(e.toFriendlyMessage())
    }

    suspend fun projects(): Outcome<JsonObject> = try {
        jsonOutcome(api.projects())
    } catch (e: Throwable) {
        Outcome.Err(e.toFriendlyMessage())
    }

    suspend fun createProject(slug: String, env: AppEnvironment): Outcome<JsonObject> = try {
        val body = buildJsonObject {
            put("environment", env.api)
            // A blank slug is left out of the body entirely. Otherwise it is trimmed and
            // lowercased, e.g. " My-App " becomes "my-app".
            if (slug.isNotBlank()) put("slug", slug.trim().lowercase())
        }
        jsonOutcome(api.createProject(body))
    } catch (e: Throwable) {
        Outcome.Err(e.toFriendlyMessage())
    }

    // endregion

    // region Risk / Payment Links

    suspend fun riskSummary(env: AppEnvironment): Outcome<JsonObject> = try {
        jsonOutcome(api.riskSummary(env.api))
    } catch (e: Throwable) {
        Outcome.Err(e.toFriendlyMessage())
    }

    suspend fun paymentLinkPayments(id: String): Outcome<JsonObject> = try {
        jsonOutcome(api.paymentLinkPayments(id))
    } catch (e: Throwable) {
        Outcome.Err(e.toFriendlyMessage())
    }

    // endregion

}
