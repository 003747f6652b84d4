/*
 * Wraps the SyteRen API client and turns each HTTP call into an Outcome that screens can consume
 * without handling exceptions. Most methods follow the same path: build a request body (rounding
 * money with round2 and sending env.api as the environment), call the API, then check
 * isSuccessful. A failure becomes Outcome.Err carrying toFailure's message, code and HTTP status,
 * a missing body becomes a fixed error text, and a thrown exception becomes a friendly message.
 * Several methods return the raw JsonObject through jsonOutcome, and typed methods such as
 * deviceSessions, merchantProjects and merchantRisk build on them, treating a 404 as empty data.
 * JSON fields are read leniently, with defaults for missing values.
 */
package com.syteren.wallet.data.repository

import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.model.CatalogProduct
import com.syteren.wallet.data.model.CustomerPreview
import com.syteren.wallet.data.model.CustomisationGroup
import com.syteren.wallet.data.model.CustomisationOption
import com.syteren.wallet.data.model.CustomisationType
import com.syteren.wallet.data.model.DeviceSession
import com.syteren.wallet.data.model.FbStatus
import com.syteren.wallet.data.model.InvoicePreview
import com.syteren.wallet.data.model.LiveItem
import com.syteren.wallet.data.model.LiveSession
import com.syteren.wallet.data.model.MerchantInvoice
import com.syteren.wallet.data.model.MerchantProject
import com.syteren.wallet.data.model.MerchantToolSummary
import com.syteren.wallet.data.model.OrderSettings
import com.syteren.wallet.data.model.PaymentLinkIntent
import com.syteren.wallet.data.model.Payout
import com.syteren.wallet.data.model.PayoutMethod
import com.syteren.wallet.data.model.PosCartLine
import com.syteren.wallet.data.model.PosChargeResult
import com.syteren.wallet.data.model.PosSale
import com.syteren.wallet.data.model.PosSalesSummary
import com.syteren.wallet.data.model.RefundPreview
import com.syteren.wallet.data.model.RiskSummary
import com.syteren.wallet.data.model.StoreBuildResult
import com.syteren.wallet.data.model.StoreProduct
import com.syteren.wallet.data.model.TopUpMethod
import com.syteren.wallet.data.model.Transfer
import com.syteren.wallet.data.model.TransferRecipient
import com.syteren.wallet.data.model.WalletSnapshot
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.data.remote.SyteRenApi
import com.syteren.wallet.data.remote.dto.PaymentLinkRequest
import com.syteren.wallet.data.remote.dto.PayoutRequest
import com.syteren.wallet.data.remote.dto.TransferRequest
import com.syteren.wallet.data.remote.toDomain
import com.syteren.wallet.data.remote.toFailure
import com.syteren.wallet.data.remote.toFriendlyMessage
import com.syteren.wallet.data.remote.toSnapshot
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import retrofit2.Response

/**
 * Its only state is the injected API client, so methods share nothing between calls and can be
 * called in any order; each suspend method makes its requests one after another.
 */
class WalletRepository(private val api: SyteRenApi) {

    /** Run a call and convert any exception to a Result. */
    private fun <T> call(block: () -> T): Result<T> =
        try { Result.success(block()) } catch (t: Throwable) { Result.failure(t) }

    /** The merchant's wallet for the given environment (test or live). */
    suspend fun walletSnapshot(env: AppEnvironment): Outcome<WalletSnapshot> =
        try {
            // Both environments arrive in one response, so the environment argument only chooses
            // which half of the body is converted; no environment is sent to the server here.
            val resp = api.walletMe()
            if (resp.isSuccessful) {
                val body = resp.body()
                if (body != null) {
                    val envDto = if (env == AppEnvironment.LIVE) body.live else body.test
                    Outcome.Ok(envDto.toSnapshot())
                } else {
                    Outcome.Err("Empty wallet response")
                }
            } else {
                // toFailure reduces a non-2xx response to a message plus optional code and HTTP
                // status, and all three are copied into the Err so callers can branch on the
                // status, as deviceSessions does for 404.
                val f = resp.toFailure()
                Outcome.Err(f.message, f.code, f.httpStatus)
            }
        } catch (t: Throwable) {
            // Any exception, such as a network or parsing error, becomes a user-facing message;
            // this Err carries no code or HTTP status.
            Outcome.Err(t.toFriendlyMessage())
        }

    /** Transfers for the selected environment. */
    suspend fun transfers(env: AppEnvironment): Outcome<List<Transfer>> =
        try {
            val resp = api.transfers(env.api)
            if (resp.isSuccessful) {
                // A null body and a missing data list both count as an empty Ok list, the same
                // result as a server list with no entries.
                val list = resp.body()?.data?.map { it.toDomain() } ?: emptyList()
                Outcome.Ok(list)
            } else {
                val f = resp.toFailure()
                Outcome.Err(f.message, f.code, f.httpStatus)
            }
        } catch (t: Throwable) {
            Outcome.Err(t.toFriendlyMessage())
        }

    /** Looks up a transfer recipient by its reference. */
    suspend fun verifyRecipient(ref: String): Outcome<TransferRecipient> =
        try {
            // The reference is trimmed before the lookup; the recipient's eligible flag and status
            // are passed on as the server gives them, without being checked here.
            val resp = api.recipient(ref.trim())
            if (resp.isSuccessful) {
                val r = resp.body()?.recipient
                if (r != null) {
                    Outcome.Ok(TransferRecipient(r.merchantId, r.businessName, r.eligible, r.status))
                } else {
                    Outcome.Err("Empty recipient response")
                }
            } else {
                val f = resp.toFailure()
                Outcome.Err(f.message, f.code, f.httpStatus)
            }
        } catch (t: Throwable) {
            Outcome.Err(t.toFriendlyMessage())
        }

    /**
     * Sends a transfer with the amount rounded to two decimals; a blank note is omitted and
     * each request carries a fresh random idempotency key.
     */
    suspend fun sendTransfer(
        to: String,
        amount: Double,
        note: String?,
        env: AppEnvironment,
    ): Outcome<Transfer> =
        try {
            // Example: an amount of 19.999 is sent as 20.0 and a note of "   " is sent as null.
            // The key is made per call, so calling this again to retry sends a different key.
            val req = TransferRequest(
                to = to.trim(),
                amount = round2(amount),
                note = note?.takeIf { it.isNotBlank() },
                idempotencyKey = UUID.randomUUID().toString(),
                environment = env.api,
            )
            val resp = api.transfer(req)
            if (resp.isSuccessful) {
                val dto = resp.body()
                if (dto != null) Outcome.Ok(dto.toDomain()) else Outcome.Err("Empty transfer response")
            } else {
                val f = resp.toFailure()
                Outcome.Err(f.message, f.code, f.httpStatus)
            }
        } catch (t: Throwable) {
            Outcome.Err(t.toFriendlyMessage())
        }

    /** Payouts for the selected environment. */
    suspend fun payouts(env: AppEnvironment): Outcome<List<Payout>> =
        try {
            // Same mapping as transfers: a success with no body or no data list yields an empty
            // list.
            val resp = api.payouts(env.api)
            if (resp.isSuccessful) {
                val list = resp.body()?.data?.map { it.toDomain() } ?: emptyList()
                Outcome.Ok(list)
            } else {
                val f = resp.toFailure()
                Outcome.Err(f.message, f.code, f.httpStatus)
            }
        } catch (t: Throwable) {
            Outcome.Err(t.toFriendlyMessage())
        }

    // Payout and payment-link operations that call the API and turn each response into an Outcome.

    /** Creates a withdrawal payout. */
    suspend fun createPayout(
        amount: Double,
        method: PayoutMethod,
        destination: Map<String, String>,
        env: AppEnvironment,
    ): Outcome<Payout> = runCatching {
        // Here the environment and idempotency key are separate arguments to the API call rather
        // than fields of the request body; the description is always the fixed text "Wallet
        // withdrawal".
        val resp = api.createPayout(
            environment = env.api,
            idempotencyKey = UUID.randomUUID().toString(),
            body = PayoutRequest(
                amount = round2(amount),
                method = method.api,
                destination = destination,
                description = "Wallet withdrawal",
            ),
        )
        // A null body ends in "Empty payout response", and exceptions from the call or the mapping
        // reach getOrElse.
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
        // Top-up links carry the rounded amount, the chosen method and the environment inside the
        // request body.
        val resp = api.createPaymentLink(
            PaymentLinkRequest(
                description = "Wallet top-up",
                amount = round2(amount),
                method = method.api,
                environment = env.api,
            ),
        )
        if (!resp.isSuccessful) {
            resp.toFailure().let { Outcome.Err(it.message, it.code, it.httpStatus) }
        } else {
            // The response is checked in a fixed order: body, then a checkout URL found by
            // extractUrl, then an id. A body lacking both URL and id therefore reports the URL
            // error, and both values are needed to build the PaymentLinkIntent.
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

    /** Collect link; amount optional, a blank description falls back to "Quick sale". */
    suspend fun createCollectLink(
        description: String,
        amount: Double?,
        env: AppEnvironment,
    ): Outcome<PaymentLinkIntent> = runCatching {
        // Unlike top-up links, no payment method is sent; the response is validated exactly as in
        // createTopUpLink, URL before id.
        val resp = api.createPaymentLink(
            PaymentLinkRequest(
                description = description.ifBlank { "Quick sale" },
                amount = amount?.let { round2(it) },
                environment = env.api,
            ),
        )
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

    // ---------------- Merchant tools ----------------

    suspend fun merchantToolSummary(env: AppEnvironment): Outcome<MerchantToolSummary> = runCatching {
        // The seven requests run one after another, and all seven are sent before any status is
        // examined, even when an early one fails. Cashiers and API keys are fetched without an
        // environment.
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
        // Only the first failure in list order is reported: if invoices and webhooks both fail,
        // the Err carries the invoices failure. The return leaves the whole function because
        // runCatching is inline.
        if (failure != null) {
            val f = failure.toFailure()
            return Outcome.Err(f.message, f.code, f.httpStatus)
        }
        // The sales report's "summary" object; missing or malformed means all figures fall back to zero.
        val s = report.body()?.get("summary")?.let { el -> runCatching { el.jsonObject }.getOrNull() }
        // Each figure is read through its text content, so 1500.5 and "1500.5" both parse; a
        // missing or non-numeric value gives zero.
        val gross = s?.get("gross_volume")?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0
        // Counts are the sizes of each response's array, under "data" except for webhooks, which
        // uses "endpoints"; countArray gives 0 for a missing body, a missing key or a value that
        // is not an array.
        MerchantToolSummary(
            customers = customers.body().countArray("data"),
            invoices = invoices.body().countArray("data"),
            refunds = refunds.body().countArray("data"),
            cashiers = cashiers.body().countArray("data"),
            apiKeys = keys.body().countArray("data"),
            webhooks = webhooks.body().countArray("endpoints"),
            grossVolume = gross,
            transactions = s?.get("transactions")?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
            averageTicket = s?.get("avg_ticket")?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0,
            failedPayments = s?.get("failed")?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
            pendingPayments = s?.get("pending")?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
            refundedPayments = s?.get("refunded")?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
        )
    }.fold({ Outcome.Ok(it) }, { Outcome.Err(it.toFriendlyMessage()) })

    /** Creates a customer; a blank email or phone is left out of the request. */
    suspend fun createCustomer(name: String, email: String?, phone: String?, env: AppEnvironment): Outcome<JsonObject> =
        try {
            // The name is trimmed but sent even when blank; email and phone are trimmed before
            // they are added.
            val body = buildJsonObject {
                put("name", name.trim())
                put("environment", env.api)
                if (!email.isNullOrBlank()) put("email", email.trim())
                if (!phone.isNullOrBlank()) put("phone", phone.trim())
            }
            // The created object is returned raw through jsonOutcome, so a success with no body
            // becomes "Empty server response".
            jsonOutcome(api.createCustomer(body))
        } catch (t: Throwable) {
            Outcome.Err(t.toFriendlyMessage())
        }

    /** Lists customers as previews; entries without an id are dropped. */
    suspend fun customerPreviews(env: AppEnvironment): Outcome<List<CustomerPreview>> = try {
        // An HTTP failure from the customers list is passed through unchanged as the Err.
        when (val r = jsonOutcome(api.customers(env.api))) {
            is Outcome.Err -> r
            is Outcome.Ok -> {
                // An entry with no name takes its email as the name, and with neither it is
                // "Customer". A missing id becomes "", which the filter then removes.
                val items = r.data["data"]?.jsonArray
                val list = items?.map { el ->
                    val o = el.jsonObject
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
    suspend fun createInvoice(
        description: String,
        quantity: Double,
        unitAmount: Double,
        env: AppEnvironment,
    ): Outcome<JsonObject> =
        try {
            // This overload sends quantity and unit amount without round2, repeats the description
            // on the invoice and on its single line item, and always uses PHP. It differs from the
            // other createInvoice only by its extra unitAmount argument.
            val body = buildJsonObject {
                put("description", description)
                put("environment", env.api)
                put("currency", "PHP")
                putJsonArray("line_items") {
                    add(buildJsonObject {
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

    /**
     * Failures pass through. Each entry gets defaults: status "pending", currency "PHP", and a
     * description taken from description, then name, then "Invoice". Entries without an id are
     * removed after mapping.
     */
    suspend fun invoicePreviews(env: AppEnvironment): Outcome<List<InvoicePreview>> = try {
        when (val r = jsonOutcome(api.invoices(env.api))) {
            is Outcome.Err -> r
            is Outcome.Ok -> {
                // A parseable amount is used first, then total_amount, and 0.0 when neither
                // parses, so an entry holding both uses amount.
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
                Outcome.Ok(arr.orEmpty().filter { it.id.isNotBlank() })
            }
        }
    } catch (e: Throwable) {
        Outcome.Err(e.toFriendlyMessage())
    }

    /**
     * The refund request carries no environment. The payment id is trimmed, the reason is sent as
     * given, and the amount is left out when null or sent unrounded when present.
     */
    suspend fun createRefund(paymentId: String, amount: Double?, reason: String): Outcome<JsonObject> = try {
        val body = buildJsonObject {
            put("payment_id", paymentId.trim())
            put("reason", reason)
            if (amount != null) put("amount", amount)
        }
        jsonOutcome(api.createRefund(body))
    } catch (e: Throwable) {
        Outcome.Err(e.toFriendlyMessage())
    }

    /**
     * Unlike invoice previews, the amount stays null when missing or unparseable, and the status
     * defaults to "unknown"; entries without an id are dropped.
     */
    suspend fun refundPreviews(env: AppEnvironment): Outcome<List<RefundPreview>> = try {
        when (val r = jsonOutcome(api.refunds(env.api))) {
            is Outcome.Err -> r
            is Outcome.Ok -> {
                val arr = r.data["data"]?.jsonArray?.map { el ->
                    val o = el.jsonObject
                    RefundPreview(
                        id = o["id"]?.jsonPrimitive?.content.orEmpty(),
                        paymentId = o["payment_id"]?.jsonPrimitive?.contentOrNull,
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

    // Suspend calls that wrap the SyteRen API for cashiers, API keys, webhooks and sales
    // reports, each turning failures into an Outcome.Err.

    suspend fun createCashier(name: String, pin: String?): Outcome<JsonObject> = runCatching {
        // A non-blank PIN makes this two calls: the cashier is created, then its returned id is
        // used to set the PIN, and the PIN call's result becomes the return value instead of the
        // created cashier. If creation fails the PIN call is skipped, and if the created object
        // has no id it is returned without setting a PIN.
        val created = jsonOutcome(api.createCashier(buildJsonObject { put("name", name.trim()) }))
        if (created is Outcome.Ok && !pin.isNullOrBlank()) {
            val id = created.data["id"]?.jsonPrimitive?.content ?: return@runCatching created
            jsonOutcome(api.setCashierPin(id, buildJsonObject { put("pin", pin) }))
        } else created
    }.getOrElse { Outcome.Err(it.toFriendlyMessage()) }

    /**
     * Each key created here asks for both read and write scopes; the label is sent untrimmed.
     */
    suspend fun createApiKey(env: AppEnvironment, label: String): Outcome<JsonObject> = runCatching {
        jsonOutcome(
            api.createApiKey(
                buildJsonObject {
                    put("environment", env.api)
                    put("label", label)
                    put("scopes", buildJsonArray {
                        add("read")
                        add("write")
                    })
                }
            )
        )
    }.getOrElse { Outcome.Err(it.toFriendlyMessage()) }

    /**
     * The URL is trimmed, and the description is always the fixed text "Mobile-managed endpoint".
     */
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

    /**
     * This and the next two calls return the raw JSON object through jsonOutcome; the ids are
     * trimmed before the request.
     */
    suspend fun revokeApiKey(id: String): Outcome<JsonObject> = runCatching { jsonOutcome(api.revokeApiKey(id.trim())) }
        .getOrElse { Outcome.Err(it.toFriendlyMessage()) }

    suspend fun replayWebhook(deliveryId: String): Outcome<JsonObject> =
        runCatching { jsonOutcome(api.replayWebhook(deliveryId.trim())) }
            .getOrElse { Outcome.Err(it.toFriendlyMessage()) }

    /**
     * The same endpoint feeds merchantToolSummary, which reads its summary object itself; here the
     * whole report is returned raw.
     */
    suspend fun salesReport(env: AppEnvironment): Outcome<JsonObject> =
        runCatching { jsonOutcome(api.salesReport(env.api)) }
            .getOrElse { Outcome.Err(it.toFriendlyMessage()) }

    // region Exports / Sessions / Projects

    suspend fun salesExport(env: AppEnvironment, pdf: Boolean): Outcome<ByteArray> = try {
        // The pdf flag picks the endpoint, and either body is read fully into memory. The explicit
        // type arguments on let widen Ok to Outcome<ByteArray> so the elvis branch can supply an
        // Err.
        val response = if (pdf) api.salesPdf(env.api) else api.salesCsv(env.api)
        if (response.isSuccessful) {
            response.body()?.bytes()?.let<ByteArray, Outcome<ByteArray>> { Outcome.Ok(it) }
                ?: Outcome.Err("Empty export response")
        } else {
            val failure = response.toFailure()
            Outcome.Err(failure.message, failure.code, failure.httpStatus)
        }
    } catch (e: Throwable) {
        Outcome.Err(e.toFriendlyMessage())
    }

    /**
     * The raw session list; deviceSessions maps it and treats a 404 as having no sessions.
     */
    suspend fun sessions(): Outcome<JsonObject> = try {
        jsonOutcome(api.sessions())
    } catch (e: Throwable) {
        Outcome.Err(e.toFriendlyMessage())
    }

    suspend fun revokeSession(id: String): Outcome<JsonObject> = try {
        // The id is sent untrimmed inside the body under session_id.
        val body = buildJsonObject { put("session_id", id) }
        jsonOutcome(api.revokeSession(body))
    } catch (e: Throwable) {
        Outcome.Err(e.toFriendlyMessage())
    }

    /**
     * The raw project list; merchantProjects maps it and treats a 404 as having no projects.
     */
    suspend fun projects(): Outcome<JsonObject> = try {
        jsonOutcome(api.projects())
    } catch (e: Throwable) {
        Outcome.Err(e.toFriendlyMessage())
    }

    suspend fun createProject(slug: String, env: AppEnvironment): Outcome<JsonObject> = try {
        val body = buildJsonObject {
            put("environment", env.api)
            // Example: a slug of "  My-Shop " is sent as "my-shop", and a blank slug leaves the
            // key out so only the environment is sent.
            if (slug.isNotBlank()) put("slug", slug.trim().lowercase())
        }
        jsonOutcome(api.createProject(body))
    } catch (e: Throwable) {
        Outcome.Err(e.toFriendlyMessage())
    }

    // endregion

    // region Risk / Payment Links

    suspend fun riskSummary(env: AppEnvironment): Outcome<JsonObject> = try {
        // The raw risk object; merchantRisk maps it and turns a 404 into a neutral summary.
        jsonOutcome(api.riskSummary(env.api))
    } catch (e: Throwable) {
        Outcome.Err(e.toFriendlyMessage())
    }

    suspend fun paymentLinkPayments(id: String): Outcome<JsonObject> = try {
        // The link id is passed untrimmed, and the payments response is returned raw for callers
        // to read.
        jsonOutcome(api.paymentLinkPayments(id))
    } catch (e: Throwable) {
        Outcome.Err(e.toFriendlyMessage())
    }

    // endregion

    suspend fun deviceSessions(): Outcome<List<DeviceSession>> =
        when (val r = sessions()) {
            is Outcome.Ok -> Outcome.Ok(
                r.data["data"]?.jsonArray?.map {
                    // created_at defaults to 0 and current to false. On the Err side, a 404 from
                    // sessions becomes an empty list while any other error passes through.
                    val o = it.jsonObject
                    DeviceSession(
                        id = o["id"]!!.jsonPrimitive.content,
                        current = o["current"]?.jsonPrimitive?.booleanOrNull ?: false,
                        createdAtMillis = o["created_at"]?.jsonPrimitive?.longOrNull ?: 0,
                        userAgent = o["user_agent"]?.jsonPrimitive?.contentOrNull,
                        ip = o["ip"]?.jsonPrimitive?.contentOrNull,
                    )
                } ?: emptyList(),
            )
            is Outcome.Err -> if (r.httpStatus == 404) Outcome.Ok(emptyList())
                              else r
        }

    /**
     * Merchant projects, each carrying only the last 4 characters of its secret.
     */
    suspend fun merchantProjects(): Outcome<List<MerchantProject>> =
        when (val r = projects()) {
            is Outcome.Ok -> Outcome.Ok(
                r.data["data"]?.jsonArray?.map {
                    // The environment defaults to "test" and enabled to false; only the last
                    // characters of the secret are read. A 404 means an empty list.
                    val o = it.jsonObject
                    MerchantProject(
                        id = o["id"]!!.jsonPrimitive.content,
                        slug = o["slug"]?.jsonPrimitive?.contentOrNull,
                        environment = o["environment"]?.jsonPrimitive?.content ?: "test",
                        enabled = o["enabled"]?.jsonPrimitive?.booleanOrNull ?: false,
                        secretLast4 = o["secret_last4"]?.jsonPrimitive?.contentOrNull,
                    )
                } ?: emptyList(),
            )
            is Outcome.Err -> if (r.httpStatus == 404) Outcome.Ok(emptyList())
                              else r
        }

    /**
     * The score is read from its text, so 72 and "72" both give 72 while "72.5" gives 0; the level
     * defaults to "low". A 404 yields a neutral summary of score 0, level "low" and no alerts.
     */
    suspend fun merchantRisk(env: AppEnvironment): Outcome<RiskSummary> =
        when (val r = riskSummary(env)) {
            is Outcome.Ok -> Outcome.Ok(
                RiskSummary(
                    score = r.data["score"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
                    level = r.data["level"]?.jsonPrimitive?.content ?: "low",
                    alerts = r.data["alerts"]?.jsonArray?.mapNotNull {
                        // Alerts without a message string are dropped by mapNotNull, so only their
                        // texts are kept.
                        it.jsonObject["message"]?.jsonPrimitive?.contentOrNull
                    } ?: emptyList(),
                ),
            )
            is Outcome.Err -> if (r.httpStatus == 404)
                Outcome.Ok(RiskSummary(0, "low", emptyList()))
            else r
        }

    /**
     * A null receiver, a missing key and a non-array value all give 0, the last because
     * runCatching absorbs the failed jsonArray access. Example: a "data" array of three entries
     * gives 3.
     */
    private fun JsonObject?.countArray(key: String): Int =
        runCatching { this?.get(key)?.jsonArray?.size }.getOrNull() ?: 0

    /**
     * Shared by the raw-JSON methods: a success with a body is Ok, a success without one is the
     * generic "Empty server response", and a failure copies toFailure's message, code and HTTP
     * status.
     */
    private fun jsonOutcome(r: Response<JsonObject>): Outcome<JsonObject> =
        if (r.isSuccessful) r.body()?.let { Outcome.Ok(it) } ?: Outcome.Err("Empty server response")
        else r.toFailure().let { Outcome.Err(it.message, it.code, it.httpStatus) }

    /**
     * Returns the first non-blank value found under the usual URL keys of a
     * wallet-api response, or null when none of them holds one.
     */
    private fun extractUrl(o: JsonObject): String? {
        // Keys are tried in this order, so a response with both checkout_url and url returns
        // checkout_url. A value that is not a primitive fails jsonPrimitive inside runCatching and
        // the next key is tried; a blank value is skipped the same way, so a blank url with a
        // filled link returns the link.
        for (key in listOf("checkout_url", "url", "short_url", "hosted_url", "payment_url", "link")) {
            val v = o[key]?.let { runCatching { it.jsonPrimitive.content }.getOrNull() }
            if (!v.isNullOrBlank()) return v
        }
        return null
    }

    /**
     * Scales by 100, rounds to the nearest whole number with Math.round and scales back: 19.999
     * becomes 1999.9, rounds to 2000 and returns 20.0, while 0.004 returns 0.0.
     */
    private fun round2(v: Double) = Math.round(v * 100.0) / 100.0

    // ── Catalog ────────────────────────────────────────────────────────────────

    /** Lists the catalog products for the given environment. */
    suspend fun listCatalogProducts(env: AppEnvironment): Outcome<List<CatalogProduct>> = try {
        // A missing body or data array is an empty Ok list rather than an error. Rows without an
        // id or name are dropped by mapNotNull, and a missing price becomes 0.0.
        val resp = api.products(env.api)
        if (!resp.isSuccessful) resp.toFailure().let { Outcome.Err(it.message, it.code, it.httpStatus) }
        else {
            val body = resp.body()
            val rows = body?.get("data")?.jsonArray
            if (rows == null) Outcome.Ok(emptyList())
            else Outcome.Ok(rows.mapNotNull { el ->
                val o = el.jsonObject
                val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val name = o["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val price = o["price"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                // Category comes from the category field, else from metadata — default "Products" when unset.
                val category = o["category"]?.jsonPrimitive?.contentOrNull
                    ?: o["metadata"]?.jsonObject?.get("category")?.jsonPrimitive?.contentOrNull
                    ?: "Products"
                CatalogProduct(id = id, name = name, price = price, category = category)
            })
        }
    } catch (t: Throwable) {
        Outcome.Err(t.toFriendlyMessage())
    }

    /** Creates a catalog product, optionally filed under a category. */
    suspend fun createCatalogProduct(
        name: String,
        price: Double,
        env: AppEnvironment,
        category: String? = null,
    ): Outcome<Unit> = try {
        // The price is rounded with round2, the currency is always PHP and a blank category is
        // left out. Success returns Unit and ignores any body, so the new product's id is not
        // returned.
        val body = buildJsonObject {
            put("name", name.trim())
            put("price", round2(price))
            put("currency", "PHP")
            if (!category.isNullOrBlank()) put("category", category.trim())
            put("environment", env.api)
        }
        val resp = api.createProduct(body)
        if (resp.isSuccessful) Outcome.Ok(Unit)
        else resp.toFailure().let { Outcome.Err(it.message, it.code, it.httpStatus) }
    } catch (t: Throwable) {
        Outcome.Err(t.toFriendlyMessage())
    }

    /** Removes a saved catalog product by id. */
    suspend fun deleteCatalogProduct(id: String): Outcome<Unit> = try {
        // The id is trimmed, and only the status is checked; no body is read.
        val resp = api.deleteProduct(id.trim())
        if (resp.isSuccessful) Outcome.Ok(Unit)
        else resp.toFailure().let { Outcome.Err(it.message, it.code, it.httpStatus) }
    } catch (t: Throwable) {
        Outcome.Err(t.toFriendlyMessage())
    }

    // ── Customisation ──────────────────────────────────────────────────────────

    /** Lists the customisation groups for the given environment. */
    suspend fun listCustomisations(env: AppEnvironment): Outcome<List<CustomisationGroup>> = try {
        // Rows missing an id or name are skipped, because parseCustomisation returns null for
        // them.
        val resp = api.customisations(env.api)
        if (!resp.isSuccessful) resp.toFailure().let { Outcome.Err(it.message, it.code, it.httpStatus) }
        else {
            val body = resp.body()
            val rows = body?.get("data")?.jsonArray
            if (rows == null) Outcome.Ok(emptyList())
            else Outcome.Ok(rows.mapNotNull { el -> parseCustomisation(el.jsonObject) })
        }
    } catch (t: Throwable) {
        Outcome.Err(t.toFriendlyMessage())
    }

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
        // Example: name " Size " with type RADIO sends name "Size" and type "radio"; options Large
        // at 15.0 and a blank label at 5.0 send only Large, with price_delta 15.0.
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
        // The group is read from the echoed body with the same parser used for listing, so an echo
        // without an id or name gives the "couldn't be read" error even though the server accepted
        // the request. The return statements inside the try leave the whole function.
        val resp = api.createCustomisation(body)
        if (!resp.isSuccessful) {
            val f = resp.toFailure()
            Outcome.Err(f.message, f.code, f.httpStatus)
        } else {
            val echo = resp.body()
                ?: return Outcome.Err("Empty customisation response")
            val group = parseCustomisation(echo)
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
        // The id is trimmed before the request.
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
    private fun parseCustomisation(o: JsonObject): CustomisationGroup? {
        // Returning null without an id or name lets listCustomisations skip the row. The type
        // defaults to "radio" and is uppercased, so "checkbox" becomes "CHECKBOX" and a missing
        // type becomes "RADIO"; it is kept as a string. Options without a label are dropped, and a
        // missing price_delta becomes 0.0.
        val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return null
        val name = o["name"]?.jsonPrimitive?.contentOrNull ?: return null
        val type = (o["type"]?.jsonPrimitive?.contentOrNull ?: "radio")
            .uppercase(Locale.ROOT)
        val required = o["required"]?.jsonPrimitive?.booleanOrNull ?: false
        val options = o["options"]?.jsonArray?.mapNotNull { el ->
            val oo = el.jsonObject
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
        // The environment chooses which settings are read, and the body is converted by
        // parseOrderSettings.
        val resp = api.orderSettings(env.api)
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
        // The three flags are sent flat, while parseOrderSettings reads pickup and delivery from a
        // nested fulfilment object in the response, so the returned settings are what the server
        // echoes rather than these arguments.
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

    // ── Storefront + order-settings helpers ──────────────────────────

    private fun parseOrderSettings(o: JsonObject?): OrderSettings {
        // This runs outside runCatching, so a "fulfilment" value that is not an object throws to
        // the caller. A null object gives orderFormEnabled false, pickup true and delivery false.
        val f = o?.get("fulfilment")?.jsonObject
        return OrderSettings(
            orderFormEnabled = o?.get("order_form_enabled")?.jsonPrimitive?.booleanOrNull ?: false,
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
        // The business name and description are trimmed. The explicit type argument on runCatching
        // lets the early return@runCatching values be Err while the last value is Ok.
        val res = api.generateStore(
            buildJsonObject {
                put("business_name", businessName.trim())
                put("description", description.trim())
                put("environment", env.api)
            }
        )
        if (!res.isSuccessful) {
            return@runCatching res.toFailure().let { Outcome.Err(it.message, it.code, it.httpStatus) }
        }
        val json = res.body() ?: return@runCatching Outcome.Err("Empty store response")

        // Products are parsed before the URL is checked. Entries without a name are dropped, a
        // missing price becomes 0.0 and a missing category becomes "Featured".
        val products = (json["products"]?.jsonArray ?: emptyList()).mapNotNull { el ->
            val po = el.jsonObject
            val name = po["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            StoreProduct(
                name = name,
                price = po["price"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                category = po["category"]?.jsonPrimitive?.contentOrNull ?: "Featured",
            )
        }

        // Without a store URL the parsed products are discarded and an Err is returned. qr and
        // tagline fall back to empty strings.
        val url = json["store_url"]?.jsonPrimitive?.contentOrNull
            ?: return@runCatching Outcome.Err("Store created but no URL returned")

        Outcome.Ok(StoreBuildResult(
            storeUrl = url,
            qr = json["qr"]?.jsonPrimitive?.contentOrNull ?: "",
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
        // Example: a discount of 0 or a service charge of -5 is left out entirely, a blank
        // customer id is omitted, and a note is trimmed and cut to its first 255 characters. The
        // method is sent as given.
        val body = buildJsonObject {
            put("environment", env.api)
            put("method", method)
            note?.takeIf { it.isNotBlank() }?.let { put("note", it.trim().take(255)) }
            customerId?.takeIf { it.isNotBlank() }?.let { put("customer_id", it) }
            discountAmount?.takeIf { it > 0 }?.let { put("discount_amount", round2(it)) }
            serviceChargePct?.takeIf { it > 0 }?.let { put("service_charge_pct", round2(it)) }
            // Each line keeps the caller's quantity and rounds unit_amount with round2. A blank
            // description becomes "Quick Sale" and any description is cut to 500 characters;
            // product_id is sent only when the line has one.
            putJsonArray("lines") {
                lines.forEach { l ->
                    add(buildJsonObject {
                        l.productId?.let { put("product_id", it) }
                        put("description", l.description.ifBlank { "Quick Sale" }.take(500))
                        put("quantity", l.quantity)
                        put("unit_amount", round2(l.unitAmount))
                    })
                }
            }
        }
        val res = api.posCharge(body)
        if (!res.isSuccessful) {
            return@runCatching res.toFailure().let { Outcome.Err(it.message, it.code, it.httpStatus) }
        }
        // Every result field is lenient: missing ids stay null and missing amounts read as 0.0
        // through numberField, so a body of {} still yields Ok.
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
     * Reads the primitive's text, so 12.5 and "12.5" both give 12.5; a missing key, a JSON null or
     * non-numeric text gives 0.0. A non-primitive value throws and lands in the caller's
     * getOrElse.
     */
    private fun JsonObject.numberField(key: String): Double =
        get(key)?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0

    /** Status of a payment intent; "pending" when the response carries none. */
    suspend fun paymentStatus(id: String): Outcome<String> = runCatching<Outcome<String>> {
        // The id is passed untrimmed. A missing body or status reads as "pending" rather than as
        // an error.
        val r = api.payment(id)
        if (!r.isSuccessful) {
            val failure = r.toFailure()
            Outcome.Err(failure.message, failure.code, failure.httpStatus)
        } else {
            Outcome.Ok(r.body()?.get("status")?.jsonPrimitive?.contentOrNull ?: "pending")
        }
    }.getOrElse { Outcome.Err(it.toFriendlyMessage()) }

    // ── POS analytics ──────────────────────────────────────────────────
    /** Sales summary for a range (totals + recent sales). Best-effort map. */
    suspend fun posSales(range: String): Outcome<PosSalesSummary> = runCatching<Outcome<PosSalesSummary>> {
        // The range string is sent as given and is also the last fallback for the label. A success
        // without a body gives an empty summary with the range as label, total 0.0 and count 0.
        val r = api.posSales(range)
        if (!r.isSuccessful) {
            val failure = r.toFailure()
            return@runCatching Outcome.Err(failure.message, failure.code, failure.httpStatus)
        }
        val body = r.body() ?: return@runCatching Outcome.Ok(PosSalesSummary(range, 0.0, 0, emptyList()))
        // Only the first of sales, recent and data that is present is used; if that value is not
        // an array the sales list is empty, since the later keys are not then tried.
        val arr = (body["sales"] ?: body["recent"] ?: body["data"])?.runCatching { jsonArray }?.getOrNull()
        // Sales without an id are dropped. The amount is parsed from text, status and method
        // default to empty strings, and created_at goes through parseEpoch.
        val sales = arr?.mapNotNull { el ->
            val o = el.jsonObject
            val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            PosSale(
                id = id,
                status = o["status"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                amount = o["amount"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0,
                method = o["method"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                createdEpochSeconds = parseEpoch(o["created_at"]),
            )
        } ?: emptyList()
        val totals = (body["totals"] ?: body["summary"])?.runCatching { jsonObject }?.getOrNull()
        // Example: totals of {"total":"oops","collected":"150.5"} give 150.5; with no totals
        // object and sales of 100.0 and 50.0 the total is their sum, 150.0.
        val total = pickAmount(totals, listOf("total", "collected", "gross", "net", "amount"))
            ?: sales.sumOf { it.amount }
        // The count is taken from the first key whose text is an integer, else from the number of
        // parsed sales; "12.0" is not an integer and falls through.
        val count = listOf("count", "transactions", "sales_count")
            .firstNotNullOfOrNull { totals?.get(it)?.jsonPrimitive?.contentOrNull?.toIntOrNull() } ?: sales.size
        // range may be an object holding a label. If it is a plain string, jsonObject throws
        // inside runCatching, and the top-level label, then the range argument, is used.
        val label = body["range"]?.runCatching { jsonObject["label"]?.jsonPrimitive?.contentOrNull }
            ?.getOrNull()
            ?: body["label"]?.jsonPrimitive?.contentOrNull ?: range
        Outcome.Ok(PosSalesSummary(label, total, count, sales))
    }.getOrElse { Outcome.Err(it.toFriendlyMessage()) }

    /**
     * A null totals object gives null for every key, so the method returns null and posSales falls
     * back to summing the sales.
     */
    private fun pickAmount(totals: JsonObject?, keys: List<String>): Double? {
        for (k in keys) {
            val v = totals?.get(k)?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()
            if (v != null) return v
        }
        return null
    }

    // Accepts epoch seconds, epoch millis or an ISO-8601 instant; 0 when unparseable.
    private fun parseEpoch(el: JsonElement?): Long {
        val s = el?.jsonPrimitive?.contentOrNull ?: return 0
        // Numbers above the threshold are treated as milliseconds: 1_700_000_000_000 becomes
        // 1_700_000_000, while 1_700_000_000 is kept as seconds. Text that Instant.parse rejects
        // gives 0.
        s.toLongOrNull()?.let { return if (it > 1_000_000_000_000L) it / 1000 else it }
        return runCatching { Instant.parse(s).epochSecond }.getOrDefault(0L)
    }

    // ── Live sessions ──────────────────────────────────────────────────
    /** Live payment sessions; entries that don't parse are skipped. */
    suspend fun liveSessions(): Outcome<List<LiveSession>> = runCatching<Outcome<List<LiveSession>>> {
        // Sessions without an id are skipped by parseSession, and a missing body or data list
        // gives an empty Ok list.
        val r = api.liveSessions()
        if (!r.isSuccessful) {
            val failure = r.toFailure()
            Outcome.Err(failure.message, failure.code, failure.httpStatus)
        } else {
            Outcome.Ok(
                r.body()?.get("data")?.jsonArray
                    ?.mapNotNull { el -> parseSession(el.jsonObject) }
                    ?: emptyList()
            )
        }
    }.getOrElse { Outcome.Err(it.toFriendlyMessage()) }

    // ── Live selling sessions ────

    /** Creates a live session and returns the parsed session. */
    suspend fun createLiveSession(title: String, captureSource: String): Outcome<LiveSession> = try {
        // The title is trimmed but the capture source is not. The echoed session must parse with
        // an id, or "Bad session response" is returned.
        val body = buildJsonObject {
            put("title", title.trim())
            put("capture_source", captureSource)
        }
        val r = api.createLiveSession(body)
        if (!r.isSuccessful) {
            val f = r.toFailure(); Outcome.Err(f.message, f.code, f.httpStatus)
        } else {
            val o = r.body() ?: return Outcome.Err("Empty session response")
            parseSession(o)?.let { Outcome.Ok(it) } ?: Outcome.Err("Bad session response")
        }
    } catch (t: Throwable) { Outcome.Err(t.toFriendlyMessage()) }

    /** Loads a live session plus its items. */
    suspend fun liveSessionDetail(id: String): Outcome<Pair<LiveSession, List<LiveItem>>> = try {
        // One request returns both the session and its items. The session is parsed from the
        // top-level object, whose items array also supplies itemCount when item_count is absent.
        val r = api.liveSession(id)
        if (!r.isSuccessful) {
            val f = r.toFailure(); Outcome.Err(f.message, f.code, f.httpStatus)
        } else {
            val o = r.body() ?: return Outcome.Err("Empty session detail")
            val session = parseSession(o) ?: return Outcome.Err("Bad session detail")
            // Items that fail to parse are skipped; a missing list yields no items.
            val items = o["items"]?.jsonArray?.mapNotNull { parseLiveItem(it.jsonObject) }.orEmpty()
            Outcome.Ok(session to items)
        }
    } catch (t: Throwable) { Outcome.Err(t.toFriendlyMessage()) }

    /** Sets the status of a live session. */
    suspend fun setLiveStatus(id: String, status: String): Outcome<Unit> = try {
        // The status text is sent as given; only the HTTP result matters and any body is ignored.
        val r = api.setLiveSessionStatus(id, buildJsonObject { put("status", status) })
        if (!r.isSuccessful) {
            val f = r.toFailure()
            Outcome.Err(f.message, f.code, f.httpStatus)
        } else {
            Outcome.Ok(Unit)
        }
    } catch (t: Throwable) { Outcome.Err(t.toFriendlyMessage()) }

    /** Adds an item to a live session. */
    suspend fun addLiveItem(id: String, code: String, name: String, price: Double): Outcome<Unit> = try {
        // The code and name are trimmed and the price is rounded with round2. The added item is
        // not returned, so liveSessionDetail has to be called to see it.
        val body = buildJsonObject {
            put("code", code.trim())
            put("name", name.trim())
            put("price", round2(price))
        }
        val r = api.addLiveItem(id, body)
        if (!r.isSuccessful) {
            val f = r.toFailure()
            Outcome.Err(f.message, f.code, f.httpStatus)
        } else {
            Outcome.Ok(Unit)
        }
    } catch (t: Throwable) { Outcome.Err(t.toFriendlyMessage()) }

    suspend fun fbStatus(): Outcome<FbStatus> = runCatching {
        // Only the body is read: connected is true only when it holds a boolean true, and anything
        // else counts as not connected. The page name is read only when page is an object, else it
        // is null.
        val body = api.fbConnectStatus().body()
        val connected = body?.get("connected")?.jsonPrimitive?.booleanOrNull == true
        val page = body?.get("page")?.let {
            runCatching { it.jsonObject["name"]?.jsonPrimitive?.contentOrNull }.getOrNull()
        }
        // The login URL is only requested while no page is connected.
        var url: String? = null
        if (!connected) {
            // A failure of the URL request, whether thrown or an empty body, leaves url null
            // without failing the status; when connected, url stays null.
            url = runCatching {
                api.fbConnectUrl().body()?.get("login_url")?.jsonPrimitive?.contentOrNull
            }.getOrNull()
        }
        Outcome.Ok(FbStatus(connected, page, url))
    }.getOrElse { Outcome.Err(it.toFriendlyMessage()) }

    private fun parseSession(o: JsonObject): LiveSession? {
        // Only the id is required. The title defaults to "Live session", the status to "draft" and
        // the capture source to "manual". The item count prefers item_count read from text, then
        // the size of an items array, else 0: with no item_count and three items it is 3.
        val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return null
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
        // Only the id is required. The code and name default to empty strings, and the price is
        // read from text, so a number or a numeric string both work.
        val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return null
        return LiveItem(
            id = id,
            code = o["code"]?.jsonPrimitive?.contentOrNull ?: "",
            name = o["name"]?.jsonPrimitive?.contentOrNull ?: "",
            price = o["price"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0,
        )
    }

    /** Merchant invoices from the `data` array of the invoices response. */
    suspend fun listInvoices(env: AppEnvironment): Outcome<List<MerchantInvoice>> = runCatching {
        // Failures pass through and a missing data list is an empty Ok list; invoices without an
        // id are dropped by parseInvoice.
        val r = api.invoices(env.api)
        if (!r.isSuccessful) return@runCatching r.toFailure().let { Outcome.Err(it.message, it.code, it.httpStatus) }
        val data = r.body()?.get("data")?.jsonArray
            ?: return@runCatching Outcome.Ok(emptyList())
        Outcome.Ok(data.mapNotNull { parseInvoice(it.jsonObject) })
    }.getOrElse { Outcome.Err(it.toFriendlyMessage()) }

    /** Create a one-line PHP invoice for a merchant charge. */
    suspend fun createInvoice(
        description: String,
        amount: Double,
        env: AppEnvironment,
    ): Outcome<MerchantInvoice> = runCatching<Outcome<MerchantInvoice>> {
        // Example: a description of "  " leaves out the top-level description and names the line
        // "Invoice item"; the quantity is always 1 and an amount of 99.999 is sent as 100.0.
        val body = buildJsonObject {
            put("currency", "PHP")
            put("environment", env.api)
            if (description.isNotBlank()) put("description", description.trim())
            putJsonArray("line_items") {
                add(buildJsonObject {
                    put("description", description.trim().ifBlank { "Invoice item" })
                    put("quantity", 1)
                    put("unit_amount", round2(amount))
                })
            }
        }
        val r = api.createInvoice(body)
        if (!r.isSuccessful) {
            val failure = r.toFailure()
            Outcome.Err(failure.message, failure.code, failure.httpStatus)
        } else {
            val o = r.body()
            if (o == null) {
                Outcome.Err("Empty invoice response")
            } else {
                // The echoed invoice must have an id to be returned; otherwise the result is an
                // Err even though the server accepted the request.
                parseInvoice(o)?.let { Outcome.Ok(it) }
                    ?: Outcome.Err("Invoice created but couldn't be read.")
            }
        }
    }.getOrElse { Outcome.Err(it.toFriendlyMessage()) }

    /** Map an invoice JSON object; returns null when it has no id. */
    private fun parseInvoice(o: JsonObject): MerchantInvoice? {
        // Values are passed by position, so their order must match MerchantInvoice's constructor:
        // id, number, status defaulting to "draft", amount defaulting to 0.0, currency defaulting
        // to "PHP", description and url. The status default differs from the "pending" used by
        // invoicePreviews.
        val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return null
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
