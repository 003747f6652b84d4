package com.syteren.wallet.data.model

/** A wallet transfer. */
data class Transfer(
    val id: String,
    val from: String,
    val to: String,
    val amount: Double,
    val currency: String,
    val status: String,
    val note: String?,
    val createdEpochSeconds: Long,
)
