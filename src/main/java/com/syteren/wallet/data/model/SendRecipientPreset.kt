/*
 * Stores a recipient preset that kotlinx.serialization can encode: a display label, merchant
 * reference and note.
 */
package com.syteren.wallet.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SendRecipientPreset(
    val label: String,
    val merchantRef: String,
    val note: String,
)
