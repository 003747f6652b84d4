package com.syteren.wallet.data.model

/** One POS cart line with a quantity. */
data class PosCartLine(
    val id: String,
    val productId: String?,
    val description: String,
    val quantity: Int,
    val unitAmount: Double,
) {
    /**
     * Recomputed on each read; e.g. quantity 3 at unitAmount 2.5 gives 7.5.
     */
    val lineTotal: Double get() = quantity * unitAmount
}
