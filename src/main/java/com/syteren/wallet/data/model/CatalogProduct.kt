/*
 * A catalog item with price and category, which kotlinx.serialization can encode and decode.
 */
package com.syteren.wallet.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CatalogProduct(
    val id: String,
    val name: String,
    val price: Double,
    val category: String,
)
