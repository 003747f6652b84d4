/*
 * Groups a labelled range's sales; total and count are stored, not computed from the list.
 */
package com.syteren.wallet.data.model

data class PosSalesSummary(
    val rangeLabel: String,
    val totalCollected: Double,
    val count: Int,
    val sales: List<PosSale>,
)
