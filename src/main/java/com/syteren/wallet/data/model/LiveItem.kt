package com.syteren.wallet.data.model

/**
 * A single item captured during a [LiveSession], with its code, name and price.
 */
data class LiveItem(
    val id: String,
    val code: String,
    val name: String,
    val price: Double,
)
