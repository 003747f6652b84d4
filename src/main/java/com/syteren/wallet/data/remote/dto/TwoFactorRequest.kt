/*
 * Serializable body pairing a two-factor challenge string with its code.
 */
package com.syteren.wallet.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class TwoFactorRequest(
    val challenge: String,
    val code: String,
)
