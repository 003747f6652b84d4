package com.syteren.wallet.data.model

import kotlinx.serialization.Serializable

/**
 * A single selectable customisation option.
 * [priceDelta] defaults to 0 and is omitted from serialized output when it is 0.
 */
@Serializable
data class CustomisationOption(
    val label: String,
    val priceDelta: Double = 0.0,
)
