/*
 * Enumerates top-up methods, pairing each API identifier with its user-facing display name.
 */
package com.syteren.wallet.data.model

enum class TopUpMethod(val api: String, val displayName: String) {
    GCASH_QR("gcash_qr", "GCash"),
    INSTAPAY_QR("instapay_qr", "QR Ph / InstaPay"),
    MAYA("maya", "Maya"),
    GRABPAY("grabpay", "GrabPay"),
    SHOPEEPAY("shopeepay", "ShopeePay"),
}
