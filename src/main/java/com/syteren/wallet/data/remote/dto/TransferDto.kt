package com.syteren.wallet.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Transfer record.
 */
@Serializable
data class TransferDto(
    val id: String,
    @SerialName("object")
    val objectType: String? = null,
    val from: String = "",
    val to: String = "",
    val environment: String = "live",
    val amount: Double = 0.0,
    val currency: String = "PHP",
    val status: String = "succeeded",
    val note: String? = null,
    val created: Long = 0L,
)
