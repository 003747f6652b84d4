/*
 * Holds one decoded page of payouts plus the cursor for fetching the next page.
 */
package com.syteren.wallet.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode as an empty, final page with no cursor.
 */
@Serializable
data class PayoutsResponse(
    @SerialName("object") val objectType: String? = null,
    val data: List<PayoutDto> = emptyList(),
    @SerialName("has_more") val hasMore: Boolean = false,
    @SerialName("next_cursor") val nextCursor: String? = null,
)
