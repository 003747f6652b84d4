package com.syteren.wallet.data.model

/** How the POS hands the payment to the shopper. */
enum class PosDelivery(val label: String) {
    /**
     * Unlike PayoutMethod, only display text is kept here; there is no API value.
     */
    PAYMENT_LINK("Payment Link"),
    SCAN_TO_PAY("Scan to Pay"),
}
