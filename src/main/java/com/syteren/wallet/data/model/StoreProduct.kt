/*
 * Describes one store product by name, category and a Double price.
 */
package com.syteren.wallet.data.model

data class StoreProduct(
    val name: String,
    val price: Double,
    val category: String,
)
