package com.syteren.wallet.data.model

import kotlinx.serialization.Serializable

/** A saved payout destination preset. */
@Serializable
data class PayoutPreset(
    val label: String,
    val method: String,
    val accountNo: String,
    val accountName: String,
    val bankCode: String,
)
