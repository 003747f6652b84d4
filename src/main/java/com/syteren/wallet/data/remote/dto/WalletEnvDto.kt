/*
 * Decodes one environment's wallet state with kotlinx.serialization, mapping the JSON key
 * available_php; defaults make absent keys yield zero, empty balances and no recent entries.
 */
package com.syteren.wallet.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WalletEnvDto(
    @SerialName("available_php") val availablePhp: Double = 0.0,
    val balances: Map<String, Double> = emptyMap(),
    val recent: List<LedgerEntryDto> = emptyList(),
)
