/*
 * Shows the store hub as one lazy list: a header, three cards that each call one navigation
 * callback, then the product catalog. The catalog and its loading and error state come from two
 * StateFlows of CatalogManagerViewModel, collected only while the lifecycle is at least started.
 * By default the view model comes from viewModel(), so it is shared with any composable that asks
 * for the same type from the same owner. StoreLink is the tappable card used for the three links.
 */
package com.syteren.wallet.ui.screens.store

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syteren.wallet.ui.components.InfoBanner
import com.syteren.wallet.ui.components.ScreenHeader

/**
 * The store hub: links to the checkout studio, cart checkout and the catalog manager, then the
 * catalog itself.
 */
@Composable
fun StoreScreen(
    onOpenCheckoutStudio: () -> Unit,
    onOpenCatalogCheckout: () -> Unit,
    onOpenCatalogManager: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: CatalogManagerViewModel = viewModel(),
) {
    // Both flows are read as Compose state, so any new product list or ui value recomposes the
    // list below.
    val products by viewModel.products.collectAsStateWithLifecycle()
    val ui by viewModel.ui.collectAsStateWithLifecycle()

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            ScreenHeader(
                title = "Store",
                subtitle = "Your hosted checkout, cart checkout and product catalog.",
                onBack = onBack,
            )
        }
        item {
            StoreLink(
                title = "Checkout studio",
                subtitle = "Theme, fields and tracking of your hosted checkout",
                onClick = onOpenCheckoutStudio,
            )
        }
        item {
            StoreLink(
                title = "Cart checkout",
                subtitle = "Build a cart from your catalog and share one payment link",
                onClick = onOpenCatalogCheckout,
            )
        }
        item {
            StoreLink(
                title = "Catalog manager",
                subtitle = "Add and remove the products you sell",
                onClick = onOpenCatalogManager,
            )
        }
        item {
            Text(
                "Catalog",
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // The error banner is added on its own, outside the when, so an error shows above whatever
        // the when picks, including a product list that is already loaded.
        ui.error?.let { item { InfoBanner(it, isError = true) } }
        when {
            // The spinner shows only while nothing has loaded yet. During a reload that already
            // has products, the list stays visible instead. Example: loading true with two
            // products falls to the else branch and shows both rows.
            ui.loading && products.isEmpty() -> item { CircularProgressIndicator(Modifier.padding(24.dp)) }
            // This branch is reached only when loading is false and the list is empty. The else
            // branch keys rows by product id, so ids must be unique within the list or LazyColumn
            // throws.
            products.isEmpty() -> item {
                Text("No products yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> items(products, key = { it.id }) { CatalogProductRow(it) }
        }
    }
}

@Composable
internal fun StoreLink(title: String, subtitle: String, onClick: () -> Unit) {
    // clip precedes background and clickable, so the fill and the ripple keep the rounded shape.
    // padding comes last, so the whole padded card takes the click.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(18.dp),
    ) {
        Text(title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}
