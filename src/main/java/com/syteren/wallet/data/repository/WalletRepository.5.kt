package com.syteren.wallet.data.repository

import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.model.InvoicePreview
import com.syteren.wallet.data.model.RefundPreview
import com.syteren.wallet.data.remote.SyteRenApi
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.data.remote.toFriendlyMessage
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class WalletRepository(private val api: SyteRenApi) {

    suspend fun invoicePreviews(env: AppEnvironment): Outcome<List<InvoicePreview>> = try {
        when (val r = jsonOutcome(api.invoices(env.api))) {
            is Outcome.Err -> r
            is Outcome.Ok -> {
                // A missing "data" key gives an empty list. A "data" value or element of the wrong
                // JSON shape throws, and the catch below turns that into Err.
                val arr = r.data["data"]?.jsonArray?.map { el ->
                    val o = el.jsonObject
                    InvoicePreview(
                        id = o["id"]?.jsonPrimitive?.content.orEmpty(),
                        description = o["description"]?.jsonPrimitive?.contentOrNull
                            ?: o["name"]?.jsonPrimitive?.contentOrNull ?: "Invoice",
                        status = o["status"]?.jsonPrimitive?.contentOrNull ?: "pending",
                        // The amount may arrive as a number or as a numeric string.
                        amount = o["amount"]?.jsonPrimitive?.doubleOrNull
                            ?: o["amount"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()
                            ?: o["total_amount"]?.jsonPrimitive?.doubleOrNull
                            ?: o["total_amount"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()
                            ?: 0.0,
                        currency = o["currency"]?.jsonPrimitive?.contentOrNull ?: "PHP",
                    )
                }
                // Elements whose id is missing or blank are dropped, so each preview in the list
                // has a non-blank id.
                Outcome.Ok(arr.orEmpty().filter { it.id.isNotBlank() })
            }
        }
    } catch (e: Throwable) {
        // Any exception from the request or from parsing becomes Err, so callers only ever see an
        // Outcome.
        Outcome.Err(e.toFriendlyMessage())
    }

    suspend fun createRefund(paymentId: String, amount: Double?, reason: String): Outcome<JsonObject> = try {
        val body = buildJsonObject {
            put("payment_id", paymentId.trim())
            put("reason", reason)
            // With a null amount the key is left out of the body entirely. Only paymentId is
            // trimmed; reason is sent unchanged.
            if (amount != null) put("amount", amount)
        }
        jsonOutcome(api.createRefund(body))
    } catch (e: Throwable) {
        Outcome.Err(e.toFriendlyMessage())
    }

    suspend fun refundPreviews(env: AppEnvironment): Outcome<List<RefundPreview>> = try {
        when (val r = jsonOutcome(api.refunds(env.api))) {
            is Outcome.Err -> r
            is Outcome.Ok -> {
                val arr = r.data["data"]?.jsonArray?.map { el ->
                    val o = el.jsonObject
                    RefundPreview(
                        id = o["id"]?.jsonPrimitive?.content.orEmpty(),
                        payment_id = o["payment_id"]?.jsonPrimitive?.contentOrNull,
                        reason = o["reason"]?.jsonPrimitive?.contentOrNull,
                        amount = o["amount"]?.jsonPrimitive?.doubleOrNull
                            ?: o["amount"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull(),
                        status = o["status"]?.jsonPrimitive?.contentOrNull ?: "unknown",
                    )
                }
                Outcome.Ok(arr.orEmpty().filter { it.id.isNotBlank() })
            }
        }
    } catch (e: Throwable) {
        Outcome.Err(e.toFriendlyMessage())
    }

}
