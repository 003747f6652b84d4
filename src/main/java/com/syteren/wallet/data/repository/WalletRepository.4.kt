package com.syteren.wallet.data.repository

import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.model.CustomerPreview
import com.syteren.wallet.data.remote.SyteRenApi
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.data.remote.toFriendlyMessage
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class WalletRepository(private val api: SyteRenApi) {

    /** Creates a customer; a blank email or phone is left out of the request. */
    suspend fun createCustomer(name: String, email: String?, phone: String?, env: AppEnvironment): Outcome<JsonObject> =
        try {
            val body = buildJsonObject {
                put("name", name.trim())
                put("environment", env.api)
                // Blank values are omitted entirely instead of being sent as empty strings.
                if (!email.isNullOrBlank()) put("email", email.trim())
                if (!phone.isNullOrBlank()) put("phone", phone.trim())
            }
            jsonOutcome(api.createCustomer(body))
        } catch (t: Throwable) {
            // Any exception, including malformed JSON, becomes an Err instead of propagating.
            Outcome.Err(t.toFriendlyMessage())
        }

    /** Lists customers as previews; entries without an id are dropped. */
    suspend fun customerPreviews(env: AppEnvironment): Outcome<List<CustomerPreview>> = try {
        when (val r = jsonOutcome(api.customers(env.api))) {
            is Outcome.Err -> r
            is Outcome.Ok -> {
                // A response without "data" yields an empty list rather than an error.
                val items = r.data["data"]?.jsonArray
                // A missing id becomes an empty string so the filter below drops that entry, while
                // an element that is not an object throws and turns the whole listing into an Err.
                val list = items?.map { el ->
                    val o = el.jsonObject
                    // Name falls back to email, then to "Customer", so a preview always has a
                    // display name.
                    CustomerPreview(
                        id = o["id"]?.jsonPrimitive?.content ?: "",
                        name = o["name"]?.jsonPrimitive?.contentOrNull
                            ?: o["email"]?.jsonPrimitive?.contentOrNull ?: "Customer",
                        email = o["email"]?.jsonPrimitive?.contentOrNull,
                        phone = o["phone"]?.jsonPrimitive?.contentOrNull,
                    )
                }?.filter { it.id.isNotBlank() } ?: emptyList()
                Outcome.Ok(list)
            }
        }
    } catch (t: Throwable) {
        Outcome.Err(t.toFriendlyMessage())
    }

    /** Creates a PHP invoice with a single line item. */
    suspend fun createInvoice(description: String, quantity: Double, unitAmount: Double, env: AppEnvironment): Outcome<JsonObject> =
        try {
            val body = buildJsonObject {
                put("description", description)
                put("environment", env.api)
                put("currency", "PHP")
                putJsonArray("line_items") {
                    add(buildJsonObject {
                        // The invoice description is reused for its only line item, and the
                        // amounts go out unrounded.
                        put("description", description)
                        put("quantity", quantity)
                        put("unit_amount", unitAmount)
                    })
                }
            }
            jsonOutcome(api.createInvoice(body))
        } catch (t: Throwable) {
            Outcome.Err(t.toFriendlyMessage())
        }
}
