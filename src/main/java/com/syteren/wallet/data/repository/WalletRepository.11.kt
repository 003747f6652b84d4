package com.syteren.wallet.data.repository

import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.model.OrderSettings
import com.syteren.wallet.data.model.PosCartLine
import com.syteren.wallet.data.model.PosChargeResult
import com.syteren.wallet.data.model.StoreBuildResult
import com.syteren.wallet.data.model.StoreProduct
import com.syteren.wallet.data.remote.SyteRenApi
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.data.remote.toFailure
import com.syteren.wallet.data.remote.toFriendlyMessage
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class WalletRepository(
    private val api: SyteRenApi,
) {
    // ── Storefront + order-settings helpers ──────────────────────────

    private fun parseOrderSettings(o: JsonObject?): OrderSettings {
        // This runs outside runCatching, so a "fulfilment" value that is not an object throws to
        // the caller. A null object gives formEnabled false, pickup true and delivery false.
        val f = o?.get("fulfilment")?.jsonObject
        return OrderSettings(
            formEnabled = o?.get("order_form_enabled")?.jsonPrimitive?.booleanOrNull ?: false,
            pickup = f?.get("pickup")?.jsonPrimitive?.booleanOrNull ?: true,
            delivery = f?.get("delivery")?.jsonPrimitive?.booleanOrNull ?: false,
        )
    }

    // ── Auto-store ────────────────────────────────────────────────────

    /**
     * Auto-generate a store from a business name + short description.
     */
    suspend fun generateStore(
        businessName: String,
        description: String,
        env: AppEnvironment,
    ): Outcome<StoreBuildResult> = runCatching<Outcome<StoreBuildResult>> {
        val res = api.generateStore(
            buildJsonObject {
                put("business_name", businessName.trim())
                put("description", description.trim())
                put("environment", env.api)
            }
        )
        // Keeps the failure's code and HTTP status with the message.
        if (!res.isSuccessful) return@runCatching res.toFailure().let { Outcome.Err(it.message, it.code, it.httpStatus) }
        val json = res.body() ?: return@runCatching Outcome.Err("Empty store response")

        // A "products" value that is not an array, or an element that is not an object, throws
        // here. runCatching turns that into Err for the whole call. Items without a name are
        // dropped, a missing price becomes 0.0 and a missing category becomes "Featured".
        val products = (json["products"]?.jsonArray ?: emptyList()).mapNotNull { el ->
            val po = el.jsonObject
            val name = po["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            StoreProduct(
                name = name,
                price = po["price"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                category = po["category"]?.jsonPrimitive?.contentOrNull ?: "Featured",
            )
        }

        // Products are parsed first, but a missing URL still fails the whole call and discards
        // them.
        val url = json["store_url"]?.jsonPrimitive?.contentOrNull
            ?: return@runCatching Outcome.Err("Store created but no URL returned")

        Outcome.Ok(StoreBuildResult(
            storeUrl = url,
            qrUrl = json["qr"]?.jsonPrimitive?.contentOrNull ?: "",
            tagline = json["tagline"]?.jsonPrimitive?.contentOrNull ?: "",
            products = products,
        ))
    }.getOrElse { Outcome.Err(it.toFriendlyMessage()) }

    // ── POS ──────────────────────────────────────────────────────────

    /**
     * Create a POS checkout. Returns IDs for payment and hosted checkout URL.
     */
    suspend fun posCharge(
        lines: List<PosCartLine>,
        method: String,
        discountAmount: Double?,  // flat amount or null
        serviceChargePct: Double?, // percentage or null
        customerId: String?,
        note: String?,
        env: AppEnvironment,
    ): Outcome<PosChargeResult> = runCatching<Outcome<PosChargeResult>> {
        val body = buildJsonObject {
            put("environment", env.api)
            put("method", method)
            // Blank notes are left out. The note is trimmed before the 255-character cut.
            note?.takeIf { it.isNotBlank() }?.let { put("note", it.trim().take(255)) }
            customerId?.takeIf { it.isNotBlank() }?.let { put("customer_id", it) }
            // A zero or negative discount or service charge is left out of the body, not sent as
            // 0.
            discountAmount?.takeIf { it > 0 }?.let { put("discount_amount", round2(it)) }
            serviceChargePct?.takeIf { it > 0 }?.let { put("service_charge_pct", round2(it)) }
            putJsonArray("lines") {
                lines.forEach { l ->
                    add(buildJsonObject {
                        l.productId?.let { put("product_id", it) }
                        // A blank description is sent as "Quick Sale", cut to 500 characters.
                        put("description", l.description.ifBlank { "Quick Sale" }.take(500))
                        put("quantity", l.quantity)
                        put("unit_amount", round2(l.unitAmount))
                    })
                }
            }
        }
        val res = api.posCharge(body)
        if (!res.isSuccessful) return@runCatching res.toFailure().let { Outcome.Err(it.message, it.code, it.httpStatus) }
        val j = res.body() ?: return@runCatching Outcome.Err("Empty charge response")
        Outcome.Ok(
            PosChargeResult(
                paymentId = j["payment_id"]?.jsonPrimitive?.contentOrNull,
                checkoutUrl = j["checkout_url"]?.jsonPrimitive?.contentOrNull,
                subtotal = j.numberField("subtotal"),
                discount = j.numberField("discount"),
                serviceCharge = j.numberField("service_charge"),
                total = j.numberField("total"),
            )
        )
    }.getOrElse { Outcome.Err(it.toFriendlyMessage()) }

    /**
     * Reads the value as text before parsing, so both 12.5 and "12.5" give 12.5. A missing, null
     * or non-numeric field gives 0.0, which looks the same as a real zero.
     */
    private fun JsonObject.numberField(key: String): Double =
        get(key)?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0
}
