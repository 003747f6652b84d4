package com.syteren.wallet.data.repository

import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.model.FbStatus
import com.syteren.wallet.data.model.LiveItem
import com.syteren.wallet.data.model.LiveSession
import com.syteren.wallet.data.model.MerchantInvoice
import com.syteren.wallet.data.remote.SyteRenApi
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.data.remote.toFailure
import com.syteren.wallet.data.remote.toFriendlyMessage
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Domain repository: calls the API and produces plain domain models. */
class WalletRepository(private val api: SyteRenApi) {

    suspend fun fbStatus(): Outcome<FbStatus> = runCatching {
        val body = api.fbConnectStatus().body() as? JsonObject
        // Only a field that reads as boolean true counts as connected; a missing or null field
        // counts as not connected.
        val connected = body?.get("connected")?.jsonPrimitive?.booleanOrNull == true
        // A "page" that is not an object gives a null name instead of failing the whole status.
        val page = body?.get("page")?.let { runCatching { it.jsonObject["name"]?.jsonPrimitive?.contentOrNull }.getOrNull() }
        // The login URL is only requested while no page is connected.
        var url: String? = null
        if (!connected) {
            // A failed login URL request is swallowed, so the status is still Ok with a null URL.
            url = runCatching {
                (api.fbConnectUrl().body() as? JsonObject)?.get("login_url")?.jsonPrimitive?.contentOrNull
            }.getOrNull()
        }
        Outcome.Ok(FbStatus(connected, page, url))
    }.getOrElse { Outcome.Err(it.toFriendlyMessage()) }

    private fun parseSession(o: JsonObject): LiveSession? {
        // Records without an id give null, so the caller can skip them.
        val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return null
        // item_count wins when it parses as an Int, whether sent as "3" or 3; otherwise the size
        // of "items" is used, else 0.
        return LiveSession(
            id = id,
            title = o["title"]?.jsonPrimitive?.contentOrNull ?: "Live session",
            status = o["status"]?.jsonPrimitive?.contentOrNull ?: "draft",
            captureSource = o["capture_source"]?.jsonPrimitive?.contentOrNull ?: "manual",
            itemCount = o["item_count"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                ?: (o["items"]?.let { runCatching { it.jsonArray.size }.getOrNull() } ?: 0),
        )
    }

    private fun parseLiveItem(o: JsonObject): LiveItem? {
        val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return null
        // A missing or non-numeric price becomes 0.0.
        return LiveItem(
            id = id,
            code = o["code"]?.jsonPrimitive?.contentOrNull ?: "",
            name = o["name"]?.jsonPrimitive?.contentOrNull ?: "",
            price = o["price"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0,
        )
    }

    /** Merchant invoices from the `data` array of the invoices response. */
    suspend fun listInvoices(env: AppEnvironment): Outcome<List<MerchantInvoice>> = runCatching {
        val r = api.invoices(env.api)
        // Non-2xx responses keep the server code and HTTP status; thrown errors carry only a
        // message.
        if (!r.isSuccessful) return@runCatching r.toFailure().let { Outcome.Err(it.message, it.code, it.httpStatus) }
        // A missing "data" field means no invoices; a "data" that is not an array throws and
        // becomes Err.
        val data = (r.body() as? JsonObject)?.get("data")?.jsonArray
            ?: return@runCatching Outcome.Ok(emptyList())
        Outcome.Ok(data.mapNotNull { parseInvoice(it.jsonObject) })
    }.getOrElse { Outcome.Err(it.toFriendlyMessage()) }

}
