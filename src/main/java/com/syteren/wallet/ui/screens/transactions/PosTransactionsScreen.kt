/*
 * Renders a scrollable list of point-of-sale sales for a chosen range, driven by one state object
 * from PosTransactionsViewModel. Each time that state changes, the whole list is recomposed. The
 * header, range chips, totals and a divider are always placed first. Below them goes exactly one
 * of these: an error message, a loading row, an empty message, or one row per sale. Tapping a
 * range chip calls into the view model, which publishes new state that flows back through this
 * screen.
 */
package com.syteren.wallet.ui.screens.transactions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syteren.wallet.core.CurrencyFormatter
import com.syteren.wallet.data.model.PosSale
import com.syteren.wallet.ui.theme.nexusAccent
import com.syteren.wallet.ui.theme.expenseRed
import com.syteren.wallet.ui.theme.incomingGreen
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun PosTransactionsScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: PosTransactionsViewModel = viewModel(),
) {
    // State is collected with lifecycle awareness, so updates pause while the screen is not at
    // least started; each new value recomposes the whole list.
    val s by viewModel.state.collectAsStateWithLifecycle()
    LazyColumn(
        modifier = modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Header(onBack) }
        item { Filters(viewModel, s) }
        item { Totals(s) }
        item { HorizontalDivider(color = MaterialTheme.colorScheme.outline) }

        when {
            s.error != null -> item { ErrorState(s) }
            s.loading && s.summary == null -> item { LoadingState() }
            else -> {
                val sales = s.summary?.sales
                // A finished load with a null summary and one with an empty sales list both land
                // here and show the same empty message.
                if (sales == null || sales.isEmpty()) {
                    item { EmptyState() }
                } else {
                    // Rows are keyed by sale id, so ids must be unique within one list; LazyColumn
                    // throws on a duplicate key. The keys also keep each row matched to its sale
                    // when the list changes.
                    items(sales, key = { it.id }) { sale -> SaleRow(sale) }
                }
            }
        }
    }
}

@Composable
private fun Header(onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = MaterialTheme.colorScheme.onBackground,
            )
        }
        Spacer(Modifier.width(4.dp))
        Text(
            "P2P Pay Sales",
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Filters(viewModel: PosTransactionsViewModel, s: PosTxUiState) {
    // Picking a range reloads the sales at once; the chips stay tappable while a load runs.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each entry of ranges is destructured into a key for the view model and a display label;
        // a chip is marked selected when its key equals the range in state, so repeated keys would
        // select several chips.
        for ((key, label) in viewModel.ranges) FilterChip(
            selected = s.range == key,
            onClick = { viewModel.setRange(key) },
            label = { Text(label) },
        )
    }
}

@Composable
private fun Totals(s: PosTxUiState) {
    // Before any summary exists this emits nothing, though its list item still takes a slot and
    // its share of the spacing.
    val t = s.summary ?: return
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // The total is formatted with the flag set to false, while the per-sale amounts in SaleRow
        // use the one-argument form, so the two can render differently.
        Tile("Revenue", CurrencyFormatter.format(t.totalCollected, false), Modifier.weight(1f))
        Tile("Sales", t.count.toString(), Modifier.weight(1f))
        // The label comes from the loaded summary, not from the chips, so during a reload it can
        // differ from the highlighted chip.
        Tile("Range", t.rangeLabel, Modifier.weight(1f))
    }
}

@Composable
private fun Tile(label: String, value: String, modifier: Modifier = Modifier) {
    // Clipping comes before the background so the surface colour stays inside the rounded corners;
    // padding comes last so it insets the text rather than shrinking the coloured area.
    Column(
        modifier = modifier.clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surface).padding(16.dp),
    ) {
        Text(label.uppercase(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(4.dp))
        Text(value, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun SaleRow(sale: PosSale) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // A blank method falls back to "Sale"; only the first character is capitalised, so
            // "card" shows as "Card" and "CARD" is left as is.
            val method = sale.method.ifBlank { "Sale" }
            Text(
                method.replaceFirstChar { it.uppercase() },
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleMedium,
            )
            // A creation time of zero or less is treated as unknown and the status text is shown
            // instead, so the status may then appear twice in the same row.
            Text(
                if (sale.createdEpochSeconds > 0) timeFmt.format(Instant.ofEpochSecond(sale.createdEpochSeconds)) else sale.status,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(
                CurrencyFormatter.format(sale.amount),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
            )
            // Statuses that count as a settled sale are shown in green
            val ok = sale.status.lowercase(Locale.ROOT) in setOf("succeeded", "paid", "completed")
            Text(
                sale.status.replaceFirstChar { it.uppercase() },
                color = if (ok) incomingGreen else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
private fun LoadingState() {
    Row(Modifier.padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(color = nexusAccent, modifier = Modifier.size(18.dp))
        Spacer(Modifier.height(8.dp))
        Text("  Fetching your sales…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun EmptyState() {
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With a null content description, accessibility services skip the icon and read only the
        // text below it.
        Icon(Icons.Filled.ReceiptLong, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(8.dp))
        Text("No P2P Pay sales in this range", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun ErrorState(s: PosTxUiState) {
    Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Couldn't load your sales.", color = expenseRed, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(4.dp))
        // The raw error string is shown as given under the fixed heading; orEmpty only satisfies
        // the nullable type, since this state is reached only when error is non-null.
        Text(s.error.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Built once when the file loads, using the device zone at that moment, so a later time-zone
 * change is not picked up while the process runs. The pattern has no year and takes month and
 * am/pm names from the default locale.
 */
private val timeFmt = DateTimeFormatter.ofPattern("MMM d, h:mm a").withZone(ZoneId.systemDefault())
