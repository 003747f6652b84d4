package com.syteren.wallet.data.remote

import com.syteren.wallet.data.remote.dto.ApiErrorBody
import retrofit2.Response

/** Maps an [ApiFailure] to the UI-facing error carrying the same friendly text + code. */
fun ApiFailure.toErr(): Outcome.Err = Outcome.Err(message, code, httpStatus)

/**
 * Converts a failed [Response] into a user-facing [ApiFailure]. Prefers a friendly description
 * keyed off the machine error [code] (which lets callers also *branch* on specific backend errors,
 * e.g. `insufficient_balance`), then the backend's own non-blank `error.message`, and finally a
 * message based on the HTTP status.
 */
fun <T> Response<T>.toFailure(): ApiFailure {
    // Any failure reading or parsing the body yields null, which falls through to the HTTP-status
    // message instead of throwing. string() consumes the body, so it is read only once here.
    val errorBody = runCatching { errorBody()?.string() }.getOrNull()
    val parsed = errorBody?.let {
        runCatching { SyteRenClient.json.decodeFromString(ApiErrorBody.serializer(), it) }.getOrNull()
    }
    // code is the backend's machine code; code() below is the HTTP status.
    val code = parsed?.error?.code
    // A known code's text wins over the backend message, and a blank backend message is skipped.
    val message = friendlyForCode(code)
        ?: parsed?.error?.message?.takeIf { it.isNotBlank() }
        ?: when (code()) {
            // These apply only when the body gave neither a known code nor a non-blank message.
            401 -> "Your session expired. Please sign in again."
            403 -> "You don't have access to that."
            404 -> "That isn't available yet."
            408, 504 -> "The request timed out. Please try again."
            429 -> "Too many attempts. Please wait a moment and try again."
            in 500..599 -> "SyteRen couldn't complete that right now (server error ${code()}). Please try again shortly."
            else -> "Request failed (HTTP ${code()})."
        }
    // An unrecognised code is still passed on so callers can branch on it.
    return ApiFailure(code(), code, message)
}

/** Map a known backend error code to a clean user-facing sentence. */
fun friendlyForCode(code: String?): String? = when (code) {
    "payout_pending_confirmation", "insufficient_upstream_float" ->
        "Withdrawals are temporarily unavailable (provider balance is low). Please try again later."
    "account_suspended" -> "Your account is suspended. Please contact SyteRen support."
    "treasury_transfer_not_allowed" -> "Transfers to this account aren't allowed."
    "unauthenticated" -> "Please sign in again."
    "insufficient_balance" -> "Insufficient balance for this amount."
    "self_transfer" -> "You can't transfer to your own wallet."
    "recipient_not_found" -> "We couldn't find that recipient. Check the email or merchant ID."
    "recipient_inactive" -> "That merchant can't receive transfers right now."
    "invalid_amount" -> "Enter a valid amount (₱1–₱50,000)."
    "amount_below_fee" -> "The amount must be greater than the payout fee."
    "unsupported_provider" -> "That payout method isn't supported yet."
    "invalid_credentials" -> "Incorrect email or password."
    "too_many_attempts" -> "Too many attempts. Please wait a few minutes and try again."
    "no_route" -> "That payout method isn't available right now."
    "provider_error" -> "The payment provider rejected this. Check the details and try again."
    else -> null
}

/** Generic non-HTTP (transport) failure → a calm connectivity message instead of a stack trace. */
fun Throwable.toFriendlyMessage(): String =
    message?.takeIf { it.isNotBlank() }?.let { "Network error: $it" }
        ?: "Couldn't reach SyteRen. Check your connection."
