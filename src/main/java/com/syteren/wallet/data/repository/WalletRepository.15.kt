package com.syteren.wallet.data.repository

import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.model.MerchantInvoice
import com.syteren.wallet.data.remote.SyteRenApi
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.data.remote.toFailure
import com.syteren.wallet.data.remote.toFriendlyMessage
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class WalletRepository(
    private val api: SyteRenApi,
) {

    /** Create a one-line PHP invoice for a merchant charge. */
    suspend fun createInvoice(
        description: String,
        amount: Double,
        env: AppEnvironment,
    ): Outcome<MerchantInvoice> = runCatching<Outcome<MerchantInvoice>> {
        val body = buildJsonObject {
            put("currency", "PHP")
            put("environment", env.api)
            if (description.isNotBlank()) put("description", description.trim())
            putJsonArray("line_items") {
                add(buildJsonObject {
                    // The line item always carries a description, falling back to "Invoice item"
                    // when the input is blank, while the top-level description is sent only when
                    // non-blank.
                    put("description", description.trim().ifBlank { "Invoice item" })
                    put("quantity", 1)
                    put("unit_amount", round2(amount))
                })
            }
        }
        val r = api.createInvoice(body)
        // Non-2xx replies keep the failure's code and HTTP status in the Err.
        if (!r.isSuccessful) {
            val failure = r.toFailure()
            Outcome.Err(failure.message, failure.code, failure.httpStatus)
        } else {
            val o = r.body()
            if (o == null) {
                Outcome.Err("Empty invoice response")
            } else {
                parseInvoice(o)?.let { Outcome.Ok(it) }
                    ?: Outcome.Err("Invoice created but couldn't be read.")
            }
        }
    }.getOrElse { Outcome.Err(it.toFriendlyMessage()) }

    /** Map an invoice JSON object; returns null when it has no id. */
    private fun parseInvoice(o: JsonObject): MerchantInvoice? {
        // A success response whose id is missing or JSON null yields null here, which the caller
        // reports as an error even though the invoice may exist on the server.
        val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return null
        // Absent fields take defaults, so a bare {"id":"x"} maps to status "draft", amount 0.0 and
        // currency "PHP".
        return MerchantInvoice(
            id,
            o["number"]?.jsonPrimitive?.contentOrNull,
            o["status"]?.jsonPrimitive?.contentOrNull ?: "draft",
            o["amount"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
            o["currency"]?.jsonPrimitive?.contentOrNull ?: "PHP",
            o["description"]?.jsonPrimitive?.contentOrNull,
            o["url"]?.jsonPrimitive?.contentOrNull,
        )
    }

    /** Wrap a repository block so any failure becomes a typed [Outcome.Err]. */
    private fun <T> safe(
        block: () -> Outcome<T>,
    ): Outcome<T> = try { block() } catch (e: Throwable) {
        Outcome.Err(e.toFriendlyMessage())
    }
}
