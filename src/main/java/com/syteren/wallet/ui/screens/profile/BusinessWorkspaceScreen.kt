/*
 * Lists the merchant's customers, invoices and refunds from BusinessWorkspaceViewModel's state in
 * one lazy column, under buttons that lead to business actions and to security. The screen only
 * reads state and calls refresh. Each list goes through the generic workspaceSection extension,
 * which uses a per-type lambda to turn a record into a title and a supporting line and reports a
 * tap as the record's id. WorkspaceRow draws that tappable card, and opening the detail screen is
 * left to the onOpen callbacks.
 */
package com.syteren.wallet.ui.screens.profile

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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syteren.wallet.core.CurrencyFormatter
import com.syteren.wallet.ui.components.InfoBanner
import com.syteren.wallet.ui.components.ScreenHeader

/** Customers, invoices and refunds of the active environment; each row opens its detail by id. */
@Composable
fun BusinessWorkspaceScreen(
    onBack: () -> Unit,
    onOpenBusinessAction: () -> Unit,
    onOpenSecurityProject: () -> Unit,
    onOpenCustomer: (String) -> Unit,
    onOpenInvoice: (String) -> Unit,
    onOpenRefund: (String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: BusinessWorkspaceViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            ScreenHeader(
                title = "Merchant workspace",
                subtitle = "Customers, invoices and refunds in one place.",
                onBack = onBack,
            )
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(onClick = onOpenBusinessAction, modifier = Modifier.weight(1f)) {
                    Text("Business actions")
                }
                OutlinedButton(onClick = onOpenSecurityProject, modifier = Modifier.weight(1f)) {
                    Text("Security & projects")
                }
            }
        }
        item {
            OutlinedButton(onClick = { viewModel.refresh() }, modifier = Modifier.fillMaxWidth()) { Text("Refresh") }
        }
        // The error banner sits above the lists and does not hide them.
        state.error?.let { item { InfoBanner(it, isError = true) } }
        // The spinner shows only before the first load, so a refresh keeps the lists visible.
        if (state.loading && state.customers.isEmpty() && state.invoices.isEmpty() && state.refunds.isEmpty()) {
            item {
                CircularProgressIndicator(
                    modifier = Modifier.padding(12.dp),
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        } else {
            workspaceSection(
                title = "Customers",
                empty = "No customers yet.",
                rows = state.customers,
                id = { it.id },
                onOpen = onOpenCustomer,
            ) {
                // Joins whichever of email and phone exist, e.g. both give "email · phone" and
                // email alone gives just the email. With neither, the empty string is replaced by
                // "No contact details" through ifBlank.
                it.name to listOfNotNull(it.email, it.phone).joinToString(" · ").ifBlank { "No contact details" }
            }
            workspaceSection(
                title = "Invoices",
                empty = "No invoices yet.",
                rows = state.invoices,
                id = { it.id },
                onOpen = onOpenInvoice,
            ) {
                // The supporting line is the status, then the formatted amount followed by the
                // currency code.
                it.description to "${it.status} · ${CurrencyFormatter.format(it.amount)} ${it.currency}"
            }
            workspaceSection(
                title = "Refunds",
                empty = "No refunds yet.",
                rows = state.refunds,
                id = { it.id },
                onOpen = onOpenRefund,
            ) {
                // A refund has no name, so its id is the title. listOfNotNull drops a null amount
                // or reason, so a refund with a status and an amount but no reason reads "status ·
                // amount". Unlike the customer line, an all-empty result gets no fallback text.
                it.id to listOfNotNull(it.status, it.amount?.let(CurrencyFormatter::format), it.reason)
                    .joinToString(" · ")
            }
        }
    }
}

/**
 * A section title, then its rows (a title and a supporting line each), or [empty] when there are
 * none; a tap passes the row's id.
 */
private fun <T> LazyListScope.workspaceSection(
    title: String,
    empty: String,
    rows: List<T>,
    id: (T) -> String,
    onOpen: (String) -> Unit,
    lines: (T) -> Pair<String, String>,
) {
    // Adds items straight into the enclosing LazyColumn instead of composing one group, so the
    // title, the empty text and every row are separate lazy items.
    item { Text(title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium) }
    // items on an empty list adds nothing, so for any section either this empty text or the rows
    // appear, never both.
    if (rows.isEmpty()) {
        item {
            Text(empty, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
    // items is given no key, so rows are tracked by position. Inside this block the destructured
    // title shadows the section's title parameter.
    items(rows) { row ->
        lines(row).let { (title, supporting) ->
            WorkspaceRow(title = title, supporting = supporting, onClick = { onOpen(id(row)) })
        }
    }
}

@Composable
private fun WorkspaceRow(title: String, supporting: String, onClick: () -> Unit) {
    // clickable comes after clip and background and before padding, so the ripple follows the
    // rounded shape and the whole padded card takes the tap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(14.dp),
    ) {
        Text(title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.bodyLarge)
        Text(supporting, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}
