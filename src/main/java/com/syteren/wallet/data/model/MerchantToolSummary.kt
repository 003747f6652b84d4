/*
 * Immutable summary of counts and money totals; every field defaults to zero, so
 * MerchantToolSummary() gives an all-zero summary and named arguments can set only some fields.
 */
package com.syteren.wallet.data.model

data class MerchantToolSummary(
    val customers: Int = 0,
    val invoices: Int = 0,
    val refunds: Int = 0,
    val cashiers: Int = 0,
    val apiKeys: Int = 0,
    val webhooks: Int = 0,
    val grossVolume: Double = 0.0,
    val transactions: Int = 0,
    val averageTicket: Double = 0.0,
    val projectedNextSevenDays: Double = 0.0,
    val failedPayments: Int = 0,
    val pendingPayments: Int = 0,
    val refundedPayments: Int = 0,
)
