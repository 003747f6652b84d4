/*
 * Lays out the Collect tab as one scrolling list: a heading with a subtitle, then thirteen
 * entries. Each entry is built from a title, a description and a callback, and is drawn as a
 * StoreLink. A tap runs the callback the caller passed in, so all navigation is decided outside
 * this composable. Entries appear in the order they are written in the list below, which is not
 * the order of the parameters.
 */
package com.syteren.wallet.ui.screens.collect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syteren.wallet.ui.screens.store.StoreLink

/**
 * The Collect tab: one entry for each way of taking money, each opening its own screen. It is a
 * tab root, so it has no back button.
 */
@Composable
fun CollectScreen(
    onAddFunds: () -> Unit,
    onBillPayments: () -> Unit,
    onBrowseTemplates: () -> Unit,
    onQuickSale: () -> Unit,
    onCatalogCheckout: () -> Unit,
    onInvoices: () -> Unit,
    onCustomers: () -> Unit,
    onPos: () -> Unit,
    onCustomisations: () -> Unit,
    onLiveSelling: () -> Unit,
    onStoreBuilder: () -> Unit,
    onPosTransactions: () -> Unit,
    onOrders: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The list is rebuilt on every recomposition, which costs little at this size. Each title also
    // serves as the item key at the items call below, so every title must be unique.
    val entries = listOf(
        Triple("Quick sale", "A payment link for one sale, ready to show or share.", onQuickSale),
        Triple("Cart checkout", "Build a cart from your catalog and share one payment link.", onCatalogCheckout),
        Triple("POS", "Charge at the counter by amount or by product.", onPos),
        Triple("POS transactions", "Review POS sales by day or range.", onPosTransactions),
        Triple("Add funds", "Top up your wallet with GCash, QR Ph, Maya and more.", onAddFunds),
        Triple("Invoices", "Create invoices and follow their status.", onInvoices),
        Triple("Bill payments", "Invoices and recurring plans in one place.", onBillPayments),
        Triple("Customers", "Keep the people you sell to on file.", onCustomers),
        Triple("Customisations", "Option groups such as sizes and add-ons.", onCustomisations),
        Triple("Orders", "Order form, pickup and delivery settings.", onOrders),
        Triple("Live selling", "Sell by item code during live sessions.", onLiveSelling),
        Triple("Store builder", "Generate a store page from a short description.", onStoreBuilder),
        Triple("Browse templates", "Checkout studio, catalog and store templates.", onBrowseTemplates),
    )
    // The 20dp content padding surrounds the whole list. The 12dp spacing goes between every pair
    // of items, and that includes the gap between the heading item and the first entry.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title and subtitle share one Column in one item, so they scroll together with the
        // entries. The 12dp list spacing falls only below this block, not between its two lines.
        item {
            Column {
                Text(
                    "Collect",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    "Request money and share payment links.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // The Triple is destructured into title, description and callback. LazyColumn rejects two
        // items with the same key, so a repeated title would fail here.
        items(entries, key = { it.first }) { (title, description, onClick) ->
            StoreLink(title = title, subtitle = description, onClick = onClick)
        }
    }
}
