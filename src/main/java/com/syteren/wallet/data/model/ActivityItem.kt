/*
 * Holds one wallet activity entry, whose direction string is read by isCredit.
 */
package com.syteren.wallet.data.model

/** Wallet activity row. */
data class ActivityItem(
    val id: String,
    val direction: String,
    val amount: Double,
    val currency: String,
    val runningBalance: Double?,
    val kind: String,
    val description: String?,
    val createdEpochSeconds: Long,
) {
    /**
     * Case-insensitive, so "Credit" or "CREDIT" gives true; any other direction gives false.
     */
    val isCredit: Boolean get() = direction.equals("credit", ignoreCase = true)
}
