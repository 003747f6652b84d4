/*
 * A function object usable as a () -> Unit handler. Each call asks the view model to delete the
 * captured product by its id.
 */
package com.syteren.wallet.ui.screens.store

import com.syteren.wallet.data.model.CatalogProduct

internal class DeleteCatalogProduct(
    private val viewModel: CatalogManagerViewModel,
    private val product: CatalogProduct,
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteProduct(product.id)
    }
}
