package com.syteren.wallet.ui.screens.invoices

import androidx.compose.foundation.background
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syteren.wallet.core.CurrencyFormatter
import com.syteren.wallet.ui.components.InfoBanner
import com.syteren.wallet.ui.components.NexusTextField
import com.syteren.wallet.ui.components.PrimaryPill
import com.syteren.wallet.ui.components.ScreenHeader

@Composable
fun InvoicesScreen(
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: InvoicesViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val uriHandler = LocalUriHandler.current
    var description by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    // The view model ignores amounts under ₱1 without a word, so the screen says why.
    var amountError by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(state.lastCreated) {
        if (state.lastCreated != null) { description = ""; amount = "" }
    }
    LazyColumn(
        modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { ScreenHeader("Invoices", "Create and track invoices in ${viewModel.environmentLabel} mode.", onNavigateBack) }
        item { NexusTextField(description, { description = it }, "Description") }
        item { NexusTextField(amount, { amount = it }, "Amount", placeholder = "Minimum ₱1.00", prefix = CurrencyFormatter.PESO, keyboardType = KeyboardType.Decimal) }
        item {
            PrimaryPill(
                if (state.creating) "Creating…" else "Create invoice",
                {
                    val value = amount.toDoubleOrNull() ?: 0.0
                    amountError = if (value < 1.0) "Enter an amount of at least ₱1.00." else null
                    if (value >= 1.0 && !state.creating) viewModel.createInvoice(description, value)
                },
                Modifier.fillMaxWidth(),
            )
        }
        (amountError ?: state.createError)?.let { item { InfoBanner(it, isError = true) } }
        state.lastCreated?.let { invoice ->
            item { InfoBanner("Invoice ${invoice.number ?: invoice.id} created" + (invoice.url?.let { ": $it" } ?: "")) }
            invoice.url?.let { url -> item { OutlinedButton({ uriHandler.openUri(url) }, Modifier.fillMaxWidth()) { Text("Open invoice link") } } }
            item { OutlinedButton(viewModel::clearCreated, Modifier.fillMaxWidth()) { Text("Dismiss") } }
        }
        if (state.error != null) {
            item { InfoBanner(state.error.orEmpty(), isError = true) }
        } else if (state.loading && state.invoices.isEmpty()) {
            item { CircularProgressIndicator(Modifier.padding(12.dp), color = MaterialTheme.colorScheme.primary) }
        } else if (state.invoices.isEmpty()) {
            item { Text("No invoices yet.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }
        } else {
            items(state.invoices, key = { it.id }) { invoice ->
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surface).padding(14.dp)) {
                    Text("${invoice.number ?: invoice.id} · ${CurrencyFormatter.format(invoice.amount)}", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.bodyLarge)
                    Text(listOfNotNull(invoice.description, invoice.status).joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
