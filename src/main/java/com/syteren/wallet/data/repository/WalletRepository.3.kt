package com.syteren.wallet.data.repository

import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.model.MerchantToolSummary
import com.syteren.wallet.data.remote.SyteRenApi
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.data.remote.toFailure
import com.syteren.wallet.data.remote.toFriendlyMessage
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class WalletRepository(private val api: SyteRenApi) {

    // ---------------- Merchant tools ----------------

    suspend fun merchantToolSummary(env: AppEnvironment): Outcome<MerchantToolSummary> = runCatching {
        // Requests run one after another; a thrown exception lands in fold as a message-only Err.
        // This order decides which failing response is reported.
        val customers = api.customers(env.api)
        val invoices = api.invoices(env.api)
        val refunds = api.refunds(env.api)
        val cashiers = api.cashiers()
        val keys = api.apiKeys()
        val webhooks = api.webhooks(env.api)
        val report = api.salesReport(env.api)
        // Surface the first failing response as an error.
        val failure = listOf(customers, invoices, refunds, cashiers, keys, webhooks, report)
            .firstOrNull { !it.isSuccessful }
        if (failure != null) {
            val f = failure.toFailure()
            // runCatching is inline, so this return exits merchantToolSummary and skips fold,
            // keeping the server's code and HTTP status.
            return Outcome.Err(f.message, f.code, f.httpStatus)
        }
        // The sales report's "summary" object; missing or malformed means all figures fall back to zero.
        val s = report.body()?.get("summary")?.let { el -> runCatching { el.jsonObject }.getOrNull() }
        // The value is read as text, so "1250.50" and 1250.50 both give 1250.5. Unparsable text
        // gives 0.0, but an array or object makes the whole result an Err.
        val gross = s?.get("gross_volume")?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0
        // approvedVolume reuses the gross figure.
        MerchantToolSummary(
            customers = customers.body().countArray("data"),
            invoices = invoices.body().countArray("data"),
            refunds = refunds.body().countArray("data"),
            cashiers = cashiers.body().countArray("data"),
            apiKeys = keys.body().countArray("data"),
            webhookEndpoints = webhooks.body().countArray("endpoints"),
            grossVolume = gross,
            totalCharges = s?.get("transactions")?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
            avgTicket = s?.get("avg_ticket")?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0,
            approvedVolume = gross,
            declined = s?.get("failed")?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
            pending = s?.get("pending")?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
            refunded = s?.get("refunded")?.jsonPrimitive?.content?.toIntOrNull() ?: 0
        )
    }.fold({ Outcome.Ok(it) }, { Outcome.Err(it.toFriendlyMessage()) })
}
