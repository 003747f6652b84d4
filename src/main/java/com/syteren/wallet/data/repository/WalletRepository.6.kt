package com.syteren.wallet.data.repository

import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.remote.SyteRenApi
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.data.remote.toFriendlyMessage
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// Suspend calls that wrap the SyteRen API for cashiers, API keys, webhooks and sales
// reports, each turning failures into an Outcome.Err.
class WalletRepository(
    private val api: SyteRenApi
) {
    /**
     * A pin is sent only after the cashier is created and only when it is non-blank, so the
     * cashier is created first and the pin is attached to its returned id.
     */
    suspend fun createCashier(name: String, pin: String?): Outcome<JsonObject> = runCatching {
        val created = jsonOutcome(api.createCashier(buildJsonObject { put("name", name.trim()) }))
        if (created is Outcome.Ok && !pin.isNullOrBlank()) {
            // If the response has no "id", the pin step is skipped and the creation result is
            // returned unchanged.
            val id = created.data["id"]?.jsonPrimitive?.content ?: return@runCatching created
            // This result replaces the creation result, so a failed pin call yields an Err even
            // though the cashier already exists.
            jsonOutcome(api.setCashierPin(id, buildJsonObject { put("pin", pin) }))
        } else created
    }.getOrElse { Outcome.Err(it.toFriendlyMessage()) }

    suspend fun createApiKey(env: AppEnvironment, label: String): Outcome<JsonObject> = runCatching {
        jsonOutcome(
            api.createApiKey(
                buildJsonObject {
                    put("environment", env.api)
                    put("label", label)
                    // Every key gets both read and write scopes; the caller cannot narrow them.
                    put("scopes", buildJsonArray {
                        add("read")
                        add("write")
                    })
                }
            )
        )
    }.getOrElse { Outcome.Err(it.toFriendlyMessage()) }

    suspend fun createWebhook(url: String, env: AppEnvironment): Outcome<JsonObject> = runCatching {
        jsonOutcome(
            api.createWebhook(
                buildJsonObject {
                    put("url", url.trim())
                    put("environment", env.api)
                    put("description", "Mobile-managed endpoint")
                }
            )
        )
    }.getOrElse { Outcome.Err(it.toFriendlyMessage()) }

    suspend fun revokeApiKey(id: String): Outcome<JsonObject> = runCatching { jsonOutcome(api.revokeApiKey(id.trim())) }
        .getOrElse { Outcome.Err(it.toFriendlyMessage()) }

    suspend fun replayWebhook(deliveryId: String): Outcome<JsonObject> = runCatching { jsonOutcome(api.replayWebhook(deliveryId.trim())) }
        .getOrElse { Outcome.Err(it.toFriendlyMessage()) }

    suspend fun salesReport(env: AppEnvironment): Outcome<JsonObject> = runCatching { jsonOutcome(api.salesReport(env.api)) }
        .getOrElse { Outcome.Err(it.toFriendlyMessage()) }

}
