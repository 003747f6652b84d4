/*
 * Holds one payout record with its amount, fee, optional net amount, status and creation time.
 */
package com.syteren.wallet.data.model

/**
 * The class does not check that the fee and net amount agree with the amount.
 */
data class Payout(
    val id: String,
    val amount: Double,
    val currency: String,
    val status: String,
    val method: String?,
    val feeAmount: Double,
    val netAmount: Double?,
    val failureMessage: String?,
    val createdEpochSeconds: Long,
)
