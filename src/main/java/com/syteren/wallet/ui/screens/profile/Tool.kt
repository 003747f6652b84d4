/*
 * Lists the profile tools, each carrying a fixed label string.
 */
package com.syteren.wallet.ui.screens.profile

internal enum class Tool(val label: String) {
    CUSTOMER("Customer"),
    INVOICE("Invoice"),
    REFUND("Refund"),
    CASHIER("Cashier"),
    API_KEY("New API key"),
    REVOKE_KEY("Revoke key"),
    WEBHOOK("Webhook"),
    REPLAY_WEBHOOK("Replay webhook"),
}
