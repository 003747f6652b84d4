/*
 * Pairs one catalog product with a quantity, which nothing here validates.
 */
package com.syteren.wallet.data.model

data class CartLine(val item: CatalogProduct, val quantity: Int)
