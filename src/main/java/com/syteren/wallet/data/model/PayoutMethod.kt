package com.syteren.wallet.data.model

/** Payout disbursement rail, with its API value and display name. */
enum class PayoutMethod(val api: String, val displayName: String) {
    /**
     * Payout.method is a plain string, so match it against api, not displayName.
     */
    GCASH("gcash", "GCash"),
    BANK_TRANSFER("bank_transfer", "Bank Transfer"),
}
