/*
 * Decodes the wallet response into separate live and test environment states, each a WalletEnvDto.
 */
package com.syteren.wallet.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to a null merchant_id and default, empty environments.
 */
@Serializable
data class WalletMeResponse(
    @SerialName("merchant_id") val merchantId: String? = null,
    val live: WalletEnvDto = WalletEnvDto(),
    val test: WalletEnvDto = WalletEnvDto(),
)
