/*
 * Pairs a form for creating an invoice from a description and an amount with the list of invoices,
 * all driven by the state of InvoicesViewModel. The amount text is parsed only when the button is
 * tapped. The view model signals progress with creating, a failure with createError and a success
 * with lastCreated. The arrival of lastCreated clears the form, and its banner stays until the
 * Dismiss button calls clearCreated. The list goes through the records helper, which chooses
 * between an error, a spinner, an empty message and the cards.
 */
package com.syteren.wallet.ui.screens.invoices

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syteren.wallet.core.CurrencyFormatter
import com.syteren.wallet.ui.components.InfoBanner
import com.syteren.wallet.ui.components.NexusTextField
import com.syteren.wallet.ui.components.PrimaryPill
import com.syteren.wallet.ui.components.ScreenHeader
import com.syteren.wallet.ui.screens.customers.records

@Composable
fun InvoicesScreen(
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: InvoicesViewModel = viewModel(),
) {
    // This single state object carries the form flags and the list data together.
    val state by viewModel.state.collectAsStateWithLifecycle()
    var description by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    // The effect runs again whenever lastCreated changes, and it clears both fields only when an
    // invoice is present.
    LaunchedEffect(state.lastCreated) {
        if (state.lastCreated != null) {
            description = ""
            amount = ""
        }
    }
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            ScreenHeader(
                title = "Invoices",
                subtitle = "Create and track invoices in ${viewModel.environmentLabel} mode.",
                onBack = onNavigateBack,
            )
        }
        item { NexusTextField(value = description, onValueChange = { description = it }, label = "Description") }
        // The minimum appears here only as a placeholder. This screen makes no check against it.
        item {
            NexusTextField(
                value = amount,
                onValueChange = { amount = it },
                label = "Amount",
                placeholder = "Minimum ₱1.00",
                prefix = CurrencyFormatter.PESO,
                keyboardType = KeyboardType.Decimal,
            )
        }
        item {
            PrimaryPill(
                text = if (state.creating) "Creating…" else "Create invoice",
                onClick = {
                    if (!state.creating) viewModel.createInvoice(description, amount.toDoubleOrNull() ?: 0.0)
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Shown only while the create call has failed.
        state.createError?.let { item { InfoBanner(it, isError = true) } }
        state.lastCreated?.let { invoice ->
            item {
                // The number is used when present, and otherwise the id. The link, when present,
                // follows a colon. For example, number null, id inv_1 and url null give "Invoice
                // inv_1 created".
                InfoBanner("Invoice ${invoice.number ?: invoice.id} created" + (invoice.url?.let { ": $it" } ?: ""))
            }
            item {
                // Dismissing calls clearCreated. Once lastCreated is null, this banner and button
                // drop out of the list.
                OutlinedButton(
                    onClick = viewModel::clearCreated,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Dismiss") }
            }
        }
        // Invoice ids are the item keys, so they must be unique.
        records(
            error = state.error,
            loading = state.loading,
            records = state.invoices,
            none = "No invoices yet.",
            key = { it.id },
        ) { invoice ->
            Text(
                "${invoice.number ?: invoice.id} · ${CurrencyFormatter.format(invoice.amount)}",
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Null description or status values are skipped. If both are null, this line is empty
            // text.
            Text(
                listOfNotNull(invoice.description, invoice.status).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
