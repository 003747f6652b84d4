/*
 * Manages the store catalog through CatalogManagerViewModel, which exposes the product list and a
 * separate ui state holding the saving, error and loading flags. The three form values are
 * remembered here and passed as MutableState objects to CatalogManagerItemContent, whose result is
 * then called with the lazy item scope. Each listed product gets the handler that
 * DeleteCatalogProduct builds for it. CatalogProductRow is internal and its delete button is
 * optional, so it can also show a product with no delete action.
 */
package com.syteren.wallet.ui.screens.store

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syteren.wallet.core.CurrencyFormatter
import com.syteren.wallet.data.model.CatalogProduct
import com.syteren.wallet.ui.components.InfoBanner

/**
 * The add-product form, then the catalog with a delete button on each product.
 */
@Composable
fun CatalogManagerScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: CatalogManagerViewModel = viewModel(),
) {
    // Products and ui come from two separate flows, so the list can change without the flags
    // changing and the other way round.
    val products by viewModel.products.collectAsStateWithLifecycle()
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    // Held here, so typed values survive the form item leaving composition.
    val name = remember { mutableStateOf("") }
    val category = remember { mutableStateOf("") }
    val price = remember { mutableStateOf("") }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The whole form is a single lazy item at the top of the list.
        item { CatalogManagerItemContent(onBack, viewModel, name, category, price)(this) }
        // The saving text and the error banner sit between the form and the list and never replace
        // the products.
        if (ui.saving) item { Text("Saving…", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        ui.error?.let { item { InfoBanner(it, isError = true) } }
        // The spinner shows only while nothing is listed, so a refresh keeps the rows on screen.
        when {
            ui.loading && products.isEmpty() -> item { CircularProgressIndicator(modifier = Modifier.padding(24.dp)) }
            // Reached only once loading has ended or was never set, so this empty text does not
            // flash in place of the spinner. Otherwise the rows are keyed by product id.
            products.isEmpty() -> item { Text("No products yet", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            else -> items(products, key = { it.id }) { p ->
                CatalogProductRow(product = p, onDelete = DeleteCatalogProduct(viewModel, p))
            }
        }
    }
}

/** One product: name, category and price, with a delete button when [onDelete] is given. */
@Composable
internal fun CatalogProductRow(product: CatalogProduct, onDelete: (() -> Unit)? = null) {
    // Name and category take the remaining width through weight, so the price and the optional
    // delete icon keep their natural width at the right end of the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                product.name,
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                product.category,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(CurrencyFormatter.format(product.price), color = MaterialTheme.colorScheme.onBackground)
        onDelete?.let {
            IconButton(onClick = it) {
                // The content description names the product, e.g. "Delete Coffee", so each delete
                // button is announced separately.
                Icon(Icons.Rounded.Delete, "Delete ${product.name}", tint = MaterialTheme.colorScheme.error)
            }
        }
    }
}
