package com.syteren.wallet.data.repository

import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.model.CustomisationGroup
import com.syteren.wallet.data.model.CustomisationOption
import com.syteren.wallet.data.model.CustomisationType
import com.syteren.wallet.data.model.OrderSettings
import com.syteren.wallet.data.remote.SyteRenApi
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.data.remote.toFailure
import com.syteren.wallet.data.remote.toFriendlyMessage
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Each call here returns an Outcome instead of throwing; any Throwable raised inside is caught and
 * turned into Err with a friendly message.
 */
class WalletRepository(
    private val api: SyteRenApi,
) {
    /**
     * Create a customisation group.
     * Sends `{name, type, required, environment, options:[{label, price_delta}]}`
     * (environment is the environment's API value). Options are ignored for a
     * TEXT group. Returns the created group as the server echoes it, parsed
     * into a [CustomisationGroup].
     */
    suspend fun createCustomisation(
        name: String,
        type: CustomisationType,
        required: Boolean,
        options: List<CustomisationOption>,
        env: AppEnvironment,
    ): Outcome<CustomisationGroup> = try {
        val body = buildJsonObject {
            put("name", name.trim())
            // The type is sent as its lowercase enum name.
            put("type", type.name.lowercase(Locale.ROOT))
            put("required", required)
            put("environment", env.api)
            // TEXT takes no options; send an empty array so the field is always
            // present and the server sees a consistent shape.
            put(
                "options",
                buildJsonArray {
                    if (type != CustomisationType.TEXT) {
                        // Options with blank labels are dropped, and the kept labels are trimmed,
                        // so an empty row in the form never reaches the server.
                        options.filter { it.label.isNotBlank() }.forEach { o ->
                            add(
                                buildJsonObject {
                                    put("label", o.label.trim())
                                    put("price_delta", round2(o.priceDelta))
                                },
                            )
                        }
                    }
                },
            )
        }
        val resp = api.createCustomisation(body)
        // A non-2xx reply keeps the server's message, code and HTTP status so callers can tell
        // failures apart.
        if (!resp.isSuccessful) {
            val f = resp.toFailure()
            Outcome.Err(f.message, f.code, f.httpStatus)
        } else {
            // A success with no body is still reported as Err, not as Ok.
            val empty = resp.body()
                ?: return Outcome.Err("Empty customisation response")
            // The server accepted the group, so the message says it was created even though the
            // echo could not be parsed.
            val group = parseCustomisation(empty)
                ?: return Outcome.Err("Customisation created but couldn't be read.")
            Outcome.Ok(group)
        }
    } catch (t: Throwable) {
        Outcome.Err(t.toFriendlyMessage())
    }

    /**
     * Delete a customisation group.
     */
    suspend fun deleteCustomisation(
        id: String,
    ): Outcome<Unit> = try {
        // The id is trimmed before it goes into the request.
        val resp = api.deleteCustomisation(id.trim())
        if (resp.isSuccessful) {
            // No body to parse.
            Outcome.Ok(Unit)
        } else {
            val f = resp.toFailure()
            Outcome.Err(f.message, f.code, f.httpStatus)
        }
    } catch (t: Throwable) {
        Outcome.Err(t.toFriendlyMessage())
    }

    /**
     * Parse a customisation group as the server echoes it after create:
     * `{id, name, type, required, options:[{label, price_delta}]}`. Tolerant
     * of a missing/null options array → empty list. Required fields are
     * id/name; without them there's nothing usable to return.
     */
    private fun parseCustomisation(o: kotlinx.serialization.json.JsonObject): CustomisationGroup? {
        // Without id or name the group can't be referenced, so the whole parse returns null.
        val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return null
        val name = o["name"]?.jsonPrimitive?.contentOrNull ?: return null
        // A missing type falls back to "radio". Uppercasing undoes the lowercasing done on send,
        // so "text" becomes "TEXT".
        val type = (o["type"]?.jsonPrimitive?.contentOrNull ?: "radio")
            .uppercase(Locale.ROOT)
        // A missing or non-boolean value reads as not required.
        val required = o["required"]?.jsonPrimitive?.booleanOrNull ?: false
        val options = o["options"]?.jsonArray?.mapNotNull { el ->
            val oo = el.jsonObject
            // Options without a label are skipped. A missing or non-numeric price_delta becomes
            // 0.0.
            val label = oo["label"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val delta = oo["price_delta"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            CustomisationOption(label = label, priceDelta = delta)
        } ?: emptyList()
        return CustomisationGroup(
            id = id,
            name = name,
            type = type,
            required = required,
            options = options,
        )
    }

    /**
     * Read the merchant's order settings.
     */
    suspend fun orderSettings(
        env: AppEnvironment,
    ): Outcome<OrderSettings> = try {
        val resp = api.orderSettings(env.api)
        if (!resp.isSuccessful) {
            val f = resp.toFailure()
            Outcome.Err(f.message, f.code, f.httpStatus)
        } else {
            // A missing or non-object body fails this cast, and the catch below reports it as Err.
            val obj = resp.body() as JsonObject
            Outcome.Ok(parseOrderSettings(obj))
        }
    } catch (t: Throwable) {
        Outcome.Err(t.toFriendlyMessage())
    }

    /**
     * Write the merchant's order settings with a JSON body of
     * `order_form_enabled` + `fulfilment_pickup` + `fulfilment_delivery`.
     * Returns the saved settings, parsed the same way as in [orderSettings].
     */
    suspend fun updateOrderSettings(
        env: AppEnvironment,
        orderFormEnabled: Boolean,
        pickup: Boolean,
        delivery: Boolean,
    ): Outcome<OrderSettings> = try {
        val body = buildJsonObject {
            put("order_form_enabled", orderFormEnabled)
            put("fulfilment_pickup", pickup)
            put("fulfilment_delivery", delivery)
        }
        val resp = api.updateOrderSettings(env.api, body)
        if (!resp.isSuccessful) {
            val f = resp.toFailure()
            Outcome.Err(f.message, f.code, f.httpStatus)
        } else {
            val obj = resp.body() as JsonObject
            Outcome.Ok(parseOrderSettings(obj))
        }
    } catch (t: Throwable) {
        Outcome.Err(t.toFriendlyMessage())
    }
}
