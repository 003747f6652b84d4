/*
 * Packages one catalog product and a cart list into a no-argument function that passes both to
 * addToCart each time it is invoked.
 */
package com.syteren.wallet.ui.screens.collect

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.syteren.wallet.data.model.CartLine
import com.syteren.wallet.data.model.CatalogProduct

internal class AddProductToCart(
    private val item: CatalogProduct,
    private val cart: SnapshotStateList<CartLine>,
) : () -> Unit {
  override fun invoke() {
    addToCart(cart, item)
  }
}
