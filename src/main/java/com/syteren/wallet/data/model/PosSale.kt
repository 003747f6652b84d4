/*
 * Holds one point-of-sale sale, with its creation time stored as epoch seconds.
 */
package com.syteren.wallet.data.model

data class PosSale(
    val id: String,
    val status: String,
    val amount: Double,
    val method: String,
    val createdEpochSeconds: Long,
)
