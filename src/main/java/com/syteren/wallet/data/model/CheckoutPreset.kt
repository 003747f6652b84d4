/*
 * A labelled branch and cashier pair, which kotlinx.serialization can encode and decode.
 */
package com.syteren.wallet.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutPreset(
    val label: String,
    val branchName: String,
    val cashierName: String,
)
