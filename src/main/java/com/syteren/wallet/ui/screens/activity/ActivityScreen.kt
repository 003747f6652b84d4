/*
 * Shows the wallet's activity ledger as one scrolling list: a header with money-in and money-out
 * totals and filter chips, then an error banner, a spinner, an empty note, or one tappable row per
 * entry. ActivityScreen collects the view model's state and asks it to reload on every resume. It
 * keeps the chosen filter locally and works out the totals and the visible rows from state.items
 * on each recomposition. The private composables below get all their data as parameters, and a
 * tapped row passes its entry's id up through onOpenPaymentDetail.
 */
package com.syteren.wallet.ui.screens.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syteren.wallet.core.CurrencyFormatter
import com.syteren.wallet.data.model.ActivityItem
import com.syteren.wallet.ui.components.InfoBanner
import com.syteren.wallet.ui.components.formatWhen
import com.syteren.wallet.ui.theme.incomingGreen

@Composable
fun ActivityScreen(
    onOpenPaymentDetail: (String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ActivityViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // read here may lag until the screen is visible again.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Coming back to the screen (after a send, a payout, a sale…) reloads what it shows.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refresh() }
    // The filter is held with remember rather than in the view model or rememberSaveable, so it
    // goes back to ALL whenever this composable leaves composition or the activity is recreated.
    var filter by remember { mutableStateOf(ActivityFilter.ALL) }
    // Both totals are taken over all items, not visibleItems, so switching chips never changes
    // them; for example, credits of 25.0 and 5.0 and a debit of 12.5 give moneyIn 30.0 and
    // moneyOut 12.5.
    val moneyIn = state.items.filter(ActivityItem::isCredit).sumOf { it.amount }
    val moneyOut = state.items.filterNot(ActivityItem::isCredit).sumOf { it.amount }
    // The when covers every ActivityFilter entry, so a new entry fails compilation here until it
    // gets a branch.
    val visibleItems = state.items.filter { item ->
        when (filter) {
            ActivityFilter.ALL -> true
            ActivityFilter.MONEY_IN -> item.isCredit
            ActivityFilter.MONEY_OUT -> !item.isCredit
        }
    }

    LazyColumn(
        modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 28.dp),
    ) {
        item {
            ActivitySummary(
                state = state,
                moneyIn = moneyIn,
                moneyOut = moneyOut,
                filter = filter,
                onFilterSelected = { filter = it },
            )
        }
        // Branch order matters: an error hides every row, even ones already loaded. The spinner
        // shows only while loading with no items, so a reload with items keeps the old rows on
        // screen. The empty note also appears when items exist but none match the filter.
        if (state.error != null) {
            item { ActivityError(state.error.orEmpty()) }
        } else if (state.loading && state.items.isEmpty()) {
            item { ActivityLoading() }
        } else if (visibleItems.isEmpty()) {
            item { ActivityEmpty() }
        } else {
            // Keying by id keeps each row's identity across reloads and filter changes; ids must
            // be unique within visibleItems, since LazyColumn rejects duplicate keys.
            items(visibleItems, key = { it.id }) { activity ->
                ActivityRow(activity = activity, onOpenPaymentDetail = onOpenPaymentDetail)
            }
        }
    }
}

/**
 * Draws the value above its label on a rounded surface; the caller passes Modifier.weight(1f) so
 * the two metrics share the row equally.
 */
@Composable
private fun ActivityMetric(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
            .padding(14.dp),
    ) {
        Text(value, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

/** Title, environment, the two totals and the filter chips. */
@Composable
private fun ActivitySummary(
    state: ActivityUiState,
    moneyIn: Double,
    moneyOut: Double,
    filter: ActivityFilter,
    onFilterSelected: (ActivityFilter) -> Unit,
) {
    Column(modifier = Modifier.padding(bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Activity", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.headlineSmall)
        Text(
            "${state.env.label} mode",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            ActivityMetric("Money in", CurrencyFormatter.format(moneyIn), modifier = Modifier.weight(1f))
            ActivityMetric("Money out", CurrencyFormatter.format(moneyOut), modifier = Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips follow the declaration order of ActivityFilter.entries. Tapping the selected
            // chip selects it again rather than clearing it, so exactly one filter is always
            // active.
            ActivityFilter.entries.forEach { option ->
                FilterChip(
                    selected = filter == option,
                    onClick = { onFilterSelected(option) },
                    label = { Text(option.label) },
                )
            }
        }
    }
}

@Composable
private fun ActivityError(message: String) {
    // Errors reuse the shared InfoBanner in its error style.
    InfoBanner(message, isError = true)
}

@Composable
private fun ActivityLoading() {
    // The spinner is centred in a full-width row so it sits under the header.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
    }
}

@Composable
private fun ActivityEmpty() {
    Text(
        "No activity yet.",
        modifier = Modifier.padding(vertical = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** One ledger entry; a tap hands its id on. Credits are drawn in green. */
@Composable
private fun ActivityRow(activity: ActivityItem, onOpenPaymentDetail: (String) -> Unit) {
    // The modifier order matters. The outer 5dp vertical padding comes before clip, so the gap
    // between rows is neither tinted nor clickable. clip comes before background and clickable, so
    // the fill and the ripple keep the rounded shape. The inner 14dp padding is still inside the
    // tap area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable { onOpenPaymentDetail(activity.id) }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Entries with a null description show their kind instead.
            Text(
                activity.description ?: activity.kind,
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                formatWhen(activity.createdEpochSeconds),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // signed() gets the direction from isCredit, and the same flag picks green for credits and
        // the normal text colour for debits.
        Text(
            CurrencyFormatter.signed(activity.amount, activity.isCredit),
            color = if (activity.isCredit) incomingGreen else MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}
