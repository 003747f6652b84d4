package com.syteren.wallet.data.repository

import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.model.PaymentLinkIntent
import com.syteren.wallet.data.model.Payout
import com.syteren.wallet.data.model.PayoutMethod
import com.syteren.wallet.data.model.TopUpMethod
import com.syteren.wallet.data.remote.SyteRenApi
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.data.remote.dto.PaymentLinkRequest
import com.syteren.wallet.data.remote.dto.PayoutRequest
import com.syteren.wallet.data.remote.toFailure
import com.syteren.wallet.data.remote.toFriendlyMessage
import com.syteren.wallet.data.remote.toDomain
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

// Payout and payment-link operations that call the API and turn each response into an Outcome.
// Members used here but declared elsewhere in the class:
//   private fun extractUrl(obj: JsonObject): String?
//   private fun round2(v: Double): Double
class WalletRepository(private val api: SyteRenApi) {

    /** Creates a withdrawal payout. */
    suspend fun createPayout(
        amount: Double,
        method: PayoutMethod,
        destination: Map<String, String>,
        env: AppEnvironment,
    ): Outcome<Payout> = runCatching {
        // A new random idempotency key is made on every call, so calling this again is not linked
        // to any earlier attempt.
        val resp = api.createPayout(
            env = env.api,
            idempotencyKey = UUID.randomUUID().toString(),
            body = PayoutRequest(
                amount = round2(amount),
                method = method.api,
                destination = destination,
                reference = "Wallet withdrawal",
            ),
        )
        if (!resp.isSuccessful) resp.toFailure().let { Outcome.Err(it.message, it.code, it.httpStatus) }
        else resp.body()?.toDomain()?.let { Outcome.Ok(it) } ?: Outcome.Err("Empty payout response")
    }.getOrElse { Outcome.Err(it.toFriendlyMessage()) }

    // ── Add-money / collect via payment links ─────────────────────────────────

    /** Creates a payment link for a wallet top-up. */
    suspend fun createTopUpLink(
        amount: Double,
        method: TopUpMethod,
        env: AppEnvironment,
    ): Outcome<PaymentLinkIntent> = runCatching {
        val resp = api.createPaymentLink(
            PaymentLinkRequest(
                description = "Wallet top-up",
                amount = round2(amount),
                paymentMethods = method.api,
                env = env.api,
            ),
        )
        if (!resp.isSuccessful) {
            resp.toFailure().let { Outcome.Err(it.message, it.code, it.httpStatus) }
        } else {
            val o = resp.body()
            if (o == null) Outcome.Err("Empty payment-link response")
            else {
                // The URL is checked before the id, so a response missing both reports the missing
                // URL.
                val url = extractUrl(o)
                if (url == null) {
                    Outcome.Err("Payment link created, but no checkout URL was returned.")
                } else {
                    // If "id" is present but not a JSON primitive, jsonPrimitive throws, and
                    // runCatching turns that into a friendly-message error.
                    val id = o["id"]?.jsonPrimitive?.content
                    if (id == null) {
                        Outcome.Err("Payment link created, but no link ID was returned.")
                    } else {
                        Outcome.Ok(PaymentLinkIntent(id, url))
                    }
                }
            }
        }
    }.getOrElse { Outcome.Err(it.toFriendlyMessage()) }

    /** Collect link; amount optional, a blank description falls back to "Quick sale". */
    suspend fun createCollectLink(
        description: String,
        amount: Double?,
        env: AppEnvironment,
    ): Outcome<PaymentLinkIntent> = runCatching {
        // Whitespace-only descriptions also fall back to "Quick sale". Unlike top-ups, no payment
        // methods are sent, and a null amount stays null instead of being rounded.
        val resp = api.createPaymentLink(
            PaymentLinkRequest(
                description = description.ifBlank { "Quick sale" },
                amount = amount?.let { round2(it) },
                env = env.api,
            ),
        )
        // Like top-up links, any thrown exception, including a failure while parsing the body,
        // ends as an Err rather than propagating.
        if (!resp.isSuccessful) {
            resp.toFailure().let { Outcome.Err(it.message, it.code, it.httpStatus) }
        } else {
            val o = resp.body()
            if (o == null) Outcome.Err("Empty payment-link response")
            else {
                val url = extractUrl(o)
                if (url == null) {
                    Outcome.Err("Payment link created, but no checkout URL was returned.")
                } else {
                    val id = o["id"]?.jsonPrimitive?.content
                    if (id == null) {
                        Outcome.Err("Payment link created, but no link ID was returned.")
                    } else {
                        Outcome.Ok(PaymentLinkIntent(id, url))
                    }
                }
            }
        }
    }.getOrElse { Outcome.Err(it.toFriendlyMessage()) }

}
