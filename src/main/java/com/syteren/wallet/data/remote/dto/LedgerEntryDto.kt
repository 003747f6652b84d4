package com.syteren.wallet.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One wallet ledger row. Amounts arrive as decimal strings ("100.00") and created_at as an
 * ISO-8601 instant; only id is required.
 */
@Serializable
data class LedgerEntryDto(
    val id: String,
    val direction: String = "",
    val amount: String = "0",
    val currency: String = "PHP",
    @SerialName("running_balance") val runningBalance: String? = null,
    val kind: String = "",
    val description: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
