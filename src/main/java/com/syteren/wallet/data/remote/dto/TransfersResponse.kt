/*
 * Wraps transfers under a data field; a missing field decodes to an empty list.
 */
package com.syteren.wallet.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class TransfersResponse(
    val data: List<TransferDto> = emptyList(),
)
