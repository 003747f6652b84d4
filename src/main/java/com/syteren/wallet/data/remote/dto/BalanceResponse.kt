/*
 * Serializable balance payload; any missing key decodes to null, 0.0, PHP or an empty map.
 */
package com.syteren.wallet.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class BalanceResponse(
    val environment: String? = null,
    val available: Double = 0.0,
    val currency: String = "PHP",
    val balances: Map<String, Double> = emptyMap(),
)
