package com.syteren.wallet.data.repository

import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.model.Payout
import com.syteren.wallet.data.model.Transfer
import com.syteren.wallet.data.model.TransferRecipient
import com.syteren.wallet.data.model.WalletSnapshot
import com.syteren.wallet.data.remote.SyteRenApi
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.data.remote.toDomain
import com.syteren.wallet.data.remote.toFailure
import com.syteren.wallet.data.remote.toFriendlyMessage
import com.syteren.wallet.data.remote.toSnapshot
import com.syteren.wallet.data.remote.dto.TransferRequest
import java.util.UUID

/**
 * Every public method reports failure as Outcome.Err rather than throwing; only an HTTP error
 * keeps the server's code and status.
 */
class WalletRepository(private val api: SyteRenApi) {

    /** Run a call and convert any exception to a Result. */
    private fun <T> call(block: () -> T): Result<T> =
        try { Result.success(block()) } catch (t: Throwable) { Result.failure(t) }

    /** The merchant's wallet for the given environment (test or live). */
    suspend fun walletSnapshot(env: AppEnvironment): Outcome<WalletSnapshot> =
        try {
            val resp = api.walletMe()
            if (resp.isSuccessful) {
                val body = resp.body()
                if (body != null) {
                    // Any environment other than LIVE reads the test block of the same response.
                    val envDto = if (env == AppEnvironment.LIVE) body.live else body.test
                    Outcome.Ok(envDto.toSnapshot())
                } else {
                    Outcome.Err("Empty wallet response")
                }
            } else {
                val f = resp.toFailure()
                Outcome.Err(f.message, f.code, f.httpStatus)
            }
        } catch (t: Throwable) {
            // Exceptions from the call or from mapping the body end here, with a message but no
            // code or HTTP status.
            Outcome.Err(t.toFriendlyMessage())
        }

    /** Transfers for the selected environment. */
    suspend fun transfers(env: AppEnvironment): Outcome<List<Transfer>> =
        try {
            val resp = api.transfers(env.api)
            if (resp.isSuccessful) {
                // A missing body or missing data list gives an empty list, not an error, unlike
                // the wallet call where an empty body is an Err.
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
            // Surrounding whitespace is dropped so a pasted reference still matches.
            val resp = api.recipient(ref.trim())
            if (resp.isSuccessful) {
                val r = resp.body()?.recipient
                if (r != null) {
                    // A recipient is returned even when not eligible; callers must check eligible
                    // and status.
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
}
