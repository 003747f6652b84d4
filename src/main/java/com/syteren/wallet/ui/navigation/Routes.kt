/*
 * Holds the navigation route strings: plain names for simple screens, path placeholders in braces
 * for detail screens, and query templates for send and withdraw. Each of those two also has a bare
 * base name. Screen wraps a route string as a destination value.
 */
package com.syteren.wallet.ui.navigation

object Routes {
    const val SEND_BASE = "send"
    /**
     * SEND_BASE is the path of this template; recipient and note are query arguments named in
     * braces.
     */
    const val SEND = "send?recipient={recipient}&note={note}"
    const val WITHDRAW_BASE = "withdraw"
    /**
     * This template names four query arguments after WITHDRAW_BASE.
     */
    const val WITHDRAW = "withdraw?method={method}&accountNo={accountNo}&accountName={accountName}&bankCode={bankCode}"
    const val ADD_FUNDS = "addfunds"
    const val INVOICE_DETAIL = "invoice_detail/{invoiceId}"
    const val ORDERS = "orders"
    const val CUSTOMERS = "customers"
    const val CUSTOMER_DETAIL = "customer_detail/{customerId}"
    const val LIVE_SESSION = "live_session/{sessionId}"
    const val TRANSFER_DETAIL = "transfer_detail/{transferId}"
    const val BILLING = "billing"
    const val POS = "pos"
    const val PAYMENT_DETAIL = "payment_detail/{paymentReference}"
    const val PAYOUT_DETAIL = "payout_detail/{payoutId}"
    const val REFUND_DETAIL = "refund_detail/{refundId}"
    const val QUICK_SALE = "quick_sale"
    const val POS_TRANSACTIONS = "pos_transactions"
    const val LIVE_SELLING = "live_selling"
    const val CUSTOMISATIONS = "customisations"
    const val RECURRING_PLANS = "recurring_plans"
    const val STORE = "store"
    const val STORE_BUILDER = "store_builder"
    const val CATALOG_MANAGER = "catalog_manager"
    const val CHECKOUT_STUDIO = "checkout_studio"
    const val CATALOG_CHECKOUT = "catalog_checkout"
    const val BUSINESS_WORKSPACE = "business_workspace"
    const val BUSINESS_ACTIONS = "business_actions"
    const val SECURITY_PROJECTS = "security_projects"
}

/** A destination's route, as the route files that register their own destination name it. */
sealed class Screen(val route: String) {
    /**
     * Core accepts any route string, for example one of the constants above.
     */
    class Core(route: String) : Screen(route)
    /**
     * Collect takes its route from Tab.COLLECT, so it and the Collect tab name the same
     * destination, "collect".
     */
    data object Collect : Screen(Tab.COLLECT.route)
}
