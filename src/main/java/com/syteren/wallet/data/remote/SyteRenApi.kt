package com.syteren.wallet.data.remote

import com.syteren.wallet.data.remote.dto.BalanceResponse
import com.syteren.wallet.data.remote.dto.LoginRequest
import com.syteren.wallet.data.remote.dto.LoginResponse
import com.syteren.wallet.data.remote.dto.MeResponse
import com.syteren.wallet.data.remote.dto.PaymentLinkRequest
import com.syteren.wallet.data.remote.dto.PayoutDto
import com.syteren.wallet.data.remote.dto.PayoutRequest
import com.syteren.wallet.data.remote.dto.PayoutsResponse
import com.syteren.wallet.data.remote.dto.RecipientResponse
import com.syteren.wallet.data.remote.dto.TransferDto
import com.syteren.wallet.data.remote.dto.TransferRequest
import com.syteren.wallet.data.remote.dto.TransfersResponse
import com.syteren.wallet.data.remote.dto.TwoFactorRequest
import com.syteren.wallet.data.remote.dto.WalletMeResponse

import kotlinx.serialization.json.JsonObject

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/** Retrofit surface covering the wapi routes the app uses. Auth is cookie-based (CookieJar). */
interface SyteRenApi {
    /** Mobile sign-in. */
    @POST("wapi/auth/login") suspend fun login(@Body body: LoginRequest): Response<LoginResponse>

    /** Second step when the account has 2FA enabled. */
    @POST("wapi/auth/2fa") suspend fun verifyTwoFactor(@Body body: TwoFactorRequest): Response<LoginResponse>

    /** Current account. */
    @GET("wapi/me") suspend fun me(): Response<MeResponse>

    /** End the session. */
    @POST("wapi/auth/logout") suspend fun logout(): Response<Unit>

    /** Balance for the given environment. */
    @GET("wapi/balance") suspend fun balance(@Query("environment") environment: String): Response<BalanceResponse>

    /** Product catalogue. */
    @GET("wapi/products") suspend fun products(@Query("environment") environment: String): Response<JsonObject>
    /** Create a product. */
    @POST("wapi/products") suspend fun createProduct(@Body body: JsonObject): Response<JsonObject>

    /** Payout list. */
    @GET("wapi/payouts") suspend fun payouts(@Query("environment") environment: String): Response<PayoutsResponse>

    /** Create a payment link. */
    @POST("wapi/payment-links") suspend fun createPaymentLink(@Body body: PaymentLinkRequest): Response<JsonObject>

    /** Webhook endpoints. */
    @GET("wapi/webhooks") suspend fun webhooks(@Query("environment") environment: String): Response<JsonObject>
    /** Create a webhook endpoint. */
    @POST("wapi/webhooks") suspend fun createWebhook(@Body body: JsonObject): Response<JsonObject>

    /** API keys. */
    @GET("wapi/api-keys") suspend fun apiKeys(): Response<JsonObject>
    @POST("wapi/api-keys") suspend fun createApiKey(@Body body: JsonObject): Response<JsonObject>
    /**
     * Retrofit percent-encodes the id in the path, so a '/' inside it stays within one segment
     * instead of adding a new one.
     */
    @DELETE("wapi/api-keys/{id}") suspend fun revokeApiKey(@Path("id") id: String): Response<JsonObject>

    /** Account projects. */
    @GET("wapi/projects") suspend fun projects(): Response<JsonObject>
    /**
     * Unlike most list routes in this file, neither project call sends an environment query.
     */
    @POST("wapi/projects") suspend fun createProject(@Body body: JsonObject): Response<JsonObject>

    /** POS sales for the given range. */
    @GET("wapi/pos/sales") suspend fun posSales(@Query("range") range: String): Response<JsonObject>
    /** POS charge. */
    @POST("wapi/pos/charge") suspend fun posCharge(@Body body: JsonObject): Response<JsonObject>

    // Cashiers (staff).
    @GET("wapi/cashiers") suspend fun cashiers(): Response<JsonObject>
    /**
     * The body is an untyped JsonObject, so the cashier's field names are whatever the caller puts
     * in; nothing checks them at compile time.
     */
    @POST("wapi/cashiers") suspend fun createCashier(@Body body: JsonObject): Response<JsonObject>
    /**
     * Issues an HTTP DELETE on the cashier id. A 204 or 205 reply gives a null body() without
     * running the converter, but a 200 with an empty body fails JSON conversion.
     */
    @DELETE("wapi/cashiers/{id}") suspend fun archiveCashier(@Path("id") id: String): Response<JsonObject>
    /**
     * The new PIN travels in the JSON body, not the URL, so it stays out of the BASIC log, which
     * prints only the request line and status.
     */
    @PUT("wapi/cashiers/{id}/pin") suspend fun setCashierPin(@Path("id") id: String, @Body body: JsonObject): Response<JsonObject>
    /** Order settings read + update (`?environment=`). */
    @GET("wapi/order-settings") suspend fun orderSettings(@Query("environment") environment: String): Response<JsonObject>
    /**
     * The environment rides in the query string, not in the body, the same way as on the read
     * above.
     */
    @PUT("wapi/order-settings") suspend fun updateOrderSettings(@Query("environment") environment: String, @Body body: JsonObject): Response<JsonObject>

    /** Invoices. */
    @GET("wapi/invoices") suspend fun invoices(@Query("environment") environment: String): Response<JsonObject>
    /** Create an invoice. */
    @POST("wapi/invoices") suspend fun createInvoice(@Body body: JsonObject): Response<JsonObject>

    /** Customisations (`?environment=`). */
    @GET("wapi/customisations") suspend fun customisations(@Query("environment") environment: String): Response<JsonObject>
    /** Create a customisation. */
    @POST("wapi/customisations") suspend fun createCustomisation(@Body body: JsonObject): Response<JsonObject>
    /** Delete a customisation by id. */
    @DELETE("wapi/customisations/{id}") suspend fun deleteCustomisation(@Path("id") id: String): Response<JsonObject>

    /** Facebook connect URL and status. */
    @GET("wapi/live/fb/connect") suspend fun fbConnectUrl(): Response<JsonObject>
    /**
     * Shares its path with the GET above and sends no body, so only the HTTP verb tells the two
     * routes apart.
     */
    @POST("wapi/live/fb/connect") suspend fun fbConnectStatus(): Response<JsonObject>

    /** Live selling sessions and their items. */
    @GET("wapi/live/sessions") suspend fun liveSessions(): Response<JsonObject>
    @POST("wapi/live/sessions") suspend fun createLiveSession(@Body body: JsonObject): Response<JsonObject>
    @GET("wapi/live/sessions/{id}") suspend fun liveSession(@Path("id") id: String): Response<JsonObject>
    /**
     * The change goes out as a PATCH on the session's own path, with the new values in the body.
     */
    @PATCH("wapi/live/sessions/{id}") suspend fun setLiveSessionStatus(@Path("id") id: String, @Body body: JsonObject): Response<JsonObject>
    /**
     * Items are posted under the session's path, so the session id comes from the URL rather than
     * from the body.
     */
    @POST("wapi/live/sessions/{id}/items") suspend fun addLiveItem(@Path("id") id: String, @Body body: JsonObject): Response<JsonObject>

    /** Risk summary. */
    @GET("wapi/risk/summary") suspend fun riskSummary(@Query("environment") environment: String): Response<JsonObject>

    /** Replay a webhook delivery. */
    @POST("wapi/webhooks/deliveries/{id}/replay") suspend fun replayWebhook(@Path("id") id: String): Response<JsonObject>

    /** Delete a product. */
    @DELETE("wapi/products/{id}") suspend fun deleteProduct(@Path("id") id: String): Response<JsonObject>
    /** A single payment. */
    @GET("wapi/payments/{id}") suspend fun payment(@Path("id") id: String): Response<JsonObject>
    /** Payments received by a payment link. */
    @GET("wapi/payment-links/{id}/payments") suspend fun paymentLinkPayments(@Path("id") id: String): Response<JsonObject>
    /** Refunds. */
    @GET("wapi/refunds") suspend fun refunds(@Query("environment") environment: String): Response<JsonObject>
    /**
     * Shares its path with the list above, but this call sends no environment query.
     */
    @POST("wapi/refunds") suspend fun createRefund(@Body body: JsonObject): Response<JsonObject>
    /** End-customer directory; `stats` defaults to 1. */
    @GET("wapi/customers") suspend fun customers(@Query("environment") environment: String, @Query("stats") stats: Int = 1): Response<JsonObject>
    /**
     * The stats = 1 default applies only to the list above; this POST sends no query parameters at
     * all.
     */
    @POST("wapi/customers") suspend fun createCustomer(@Body body: JsonObject): Response<JsonObject>

    /** Static QR codes. */
    @POST("wapi/static-qrs") suspend fun createStaticQr(@Body body: JsonObject): Response<JsonObject>

    /** Store generation. */
    @POST("wapi/store/generate") suspend fun generateStore(@Body body: JsonObject): Response<JsonObject>

    /** Sales report. */
    @GET("wapi/me/reports/sales") suspend fun salesReport(@Query("environment") environment: String): Response<JsonObject>
    /** Sales report as raw CSV bytes. */
    @GET("wapi/me/reports/sales.csv") suspend fun salesCsv(@Query("environment") environment: String): Response<ResponseBody>
    /** Sales report as raw PDF bytes. */
    @GET("wapi/me/reports/sales.pdf") suspend fun salesPdf(@Query("environment") environment: String): Response<ResponseBody>

    /** Wallet account. */
    @GET("wapi/wallet/me") suspend fun walletMe(): Response<WalletMeResponse>

    /** Look up a transfer recipient by reference. */
    @GET("wapi/wallet/recipient") suspend fun recipient(@Query("ref") ref: String): Response<RecipientResponse>
    /** Send a wallet transfer. */
    @POST("wapi/wallet/transfer") suspend fun transfer(@Body body: TransferRequest): Response<TransferDto>
    /** Transfer history. */
    @GET("wapi/wallet/transfers") suspend fun transfers(@Query("environment") environment: String): Response<TransfersResponse>

    /** Queue an outbound payout. */
    @POST("wapi/payouts")
    suspend fun createPayout(
        @Query("environment") environment: String,
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body body: PayoutRequest,
    ): Response<PayoutDto>

    /** Signed-in sessions. */
    @GET("wapi/auth/sessions") suspend fun sessions(): Response<JsonObject>
    /** Revoke a session. A DELETE with a JSON body — Retrofit's `@DELETE` has no body
     * parameter, so use `@HTTP(hasBody = true)`.
     */
    @HTTP(method = "DELETE", path = "wapi/auth/sessions", hasBody = true)
    suspend fun revokeSession(@Body body: JsonObject): Response<JsonObject>

}
