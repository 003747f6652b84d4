/*
 * Shows one customer, invoice or refund, looked up by the id it was opened with. Each screen loads
 * its record with produceState keyed on that id. It passes the environment's list for that kind of
 * record to detailOf, which turns the Outcome into a finished DetailLoadState. DetailFrame then
 * draws the header and, below it, at most one of a spinner, an error banner or the screen's own
 * content, and DetailCard lays out the fields. The customer screen also edits a note and tags held
 * by the local business insights store, and every screen hands navigation back through its
 * callbacks.
 */
package com.syteren.wallet.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.core.CurrencyFormatter
import com.syteren.wallet.data.model.CustomerPreview
import com.syteren.wallet.data.model.InvoicePreview
import com.syteren.wallet.data.model.RefundPreview
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.ui.components.InfoBanner
import com.syteren.wallet.ui.components.NexusTextField
import com.syteren.wallet.ui.components.PrimaryPill
import com.syteren.wallet.ui.components.ScreenHeader

/**
 * Shows the customer's contact fields and an editable private note with comma-separated tags.
 * Create invoice leaves through onNavigateToInvoices, which takes no argument, so the customer id
 * is not passed on.
 */
@Composable
fun CustomerDetailScreen(
    customerId: String,
    onBack: () -> Unit,
    onNavigateToInvoices: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // As on the transfer and payout screens, the record is looked up by id in the environment's
    // list, which is read once per customerId.
    val state by produceState(DetailLoadState<CustomerPreview>(), customerId) {
        // detailOf gets the whole list result and an id selector, so one lookup serves all three
        // screens; only the list source and the record kind in the error text differ.
        value = detailOf(
            "Customer",
            customerId,
            ServiceLocator.walletRepository.customerPreviews(ServiceLocator.environment.value),
        ) { it.id }
    }
    val insights = ServiceLocator.localBusinessInsightsStore
    // The insights map is collected as lifecycle-aware state and indexed by customerId; saved is
    // null when nothing has been stored for this customer, and then both fields start empty.
    val saved = insights.customerInsights.collectAsStateWithLifecycle().value[customerId]
    // The fields start from the saved insight each time the screen opens.
    var note by remember(customerId) { mutableStateOf(saved?.note.orEmpty()) }
    // Tags are edited as one string, joined with a comma and a space, so a saved list of vip and
    // wholesale opens as "vip, wholesale".
    var tags by remember(customerId) { mutableStateOf(saved?.tags.orEmpty().joinToString(", ")) }

    DetailFrame(
        title = "Customer detail",
        subtitle = "Contact details and your private notes on this customer.",
        onBack = onBack,
        state = state,
        modifier = modifier,
    ) { customer ->
        DetailCard(
            headline = customer.name,
            lines = listOf(
                "Email" to (customer.email ?: "None"),
                "Phone" to (customer.phone ?: "None"),
                "Customer ID" to customer.id,
            ),
        )
        Text(
            "Private note and tags, kept on this device.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        NexusTextField(value = note, onValueChange = { note = it }, label = "Note")
        NexusTextField(
            value = tags,
            onValueChange = { tags = it },
            label = "Tags",
            placeholder = "vip, wholesale",
        )
        // The tag string is split on commas only, with no trimming here, so "vip, wholesale"
        // reaches saveCustomerInsight as "vip" and " wholesale", and the note goes exactly as
        // typed.
        PrimaryPill(
            text = "Save note",
            onClick = { insights.saveCustomerInsight(customerId, note, tags.split(',')) },
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedButton(onClick = onNavigateToInvoices, modifier = Modifier.fillMaxWidth()) { Text("Create invoice") }
    }
}

/**
 * Uses the same lookup and frame as the customer screen, for invoices. The Amount line puts the
 * formatted amount first and the currency code after it, separated by a space.
 */
@Composable
fun InvoiceDetailScreen(
    invoiceId: String,
    onBack: () -> Unit,
    onOpenBusinessActions: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val state by produceState(DetailLoadState<InvoicePreview>(), invoiceId) {
        value = detailOf(
            "Invoice",
            invoiceId,
            ServiceLocator.walletRepository.invoicePreviews(ServiceLocator.environment.value),
        ) { it.id }
    }
    DetailFrame(
        title = "Invoice detail",
        subtitle = "What this invoice asks for and where it stands.",
        onBack = onBack,
        state = state,
        modifier = modifier,
    ) { invoice ->
        DetailCard(
            headline = invoice.description,
            lines = listOf(
                "Amount" to "${CurrencyFormatter.format(invoice.amount)} ${invoice.currency}",
                "Status" to invoice.status,
                "Invoice ID" to invoice.id,
            ),
        )
        OutlinedButton(onClick = onOpenBusinessActions, modifier = Modifier.fillMaxWidth()) {
            Text("Open business actions")
        }
    }
}

/**
 * When the amount is null the headline falls back to the word Refund, and a missing reason or
 * payment id reads as "None given" or "Unknown". Open payment appears only when paymentId is
 * present and passes that id to onNavigateToPaymentDetail.
 */
@Composable
fun RefundDetailScreen(
    refundId: String,
    onBack: () -> Unit,
    onOpenBusinessActions: () -> Unit,
    onNavigateToPaymentDetail: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val state by produceState(DetailLoadState<RefundPreview>(), refundId) {
        value = detailOf(
            "Refund",
            refundId,
            ServiceLocator.walletRepository.refundPreviews(ServiceLocator.environment.value),
        ) { it.id }
    }
    DetailFrame(
        title = "Refund detail",
        subtitle = "The refund and the payment it returns.",
        onBack = onBack,
        state = state,
        modifier = modifier,
    ) { refund ->
        DetailCard(
            headline = refund.amount?.let(CurrencyFormatter::format) ?: "Refund",
            lines = listOf(
                "Status" to refund.status,
                "Reason" to (refund.reason ?: "None given"),
                "Payment ID" to (refund.paymentId ?: "Unknown"),
                "Refund ID" to refund.id,
            ),
        )
        // Only a refund that names its payment can open it.
        refund.paymentId?.let { paymentId ->
            PrimaryPill(
                text = "Open payment",
                onClick = { onNavigateToPaymentDetail(paymentId) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        OutlinedButton(onClick = onOpenBusinessActions, modifier = Modifier.fillMaxWidth()) {
            Text("Open business actions")
        }
    }
}

/** The record with [id], or the not-found or request error, as a finished load. */
private fun <T> detailOf(
    what: String,
    id: String,
    result: Outcome<List<T>>,
    idOf: (T) -> String,
): DetailLoadState<T> =
    when (result) {
        is Outcome.Ok -> result.data.firstOrNull { idOf(it) == id }.let {
            // firstOrNull keeps the first record whose id matches, so a later duplicate is never
            // shown. With no match the item stays null and the error names the record kind, e.g.
            // "Invoice record not found in this environment." An Err carries its message through
            // without an item. loading is false in every state returned here, so DetailFrame
            // leaves the spinner once the load finishes.
            DetailLoadState(
                loading = false,
                item = it,
                error = if (it == null) "$what record not found in this environment." else null,
            )
        }
        is Outcome.Err -> DetailLoadState(loading = false, error = result.message)
    }

/** The header, then loading, the error, or the record's [content], in that order. */
@Composable
private fun <T> DetailFrame(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    state: DetailLoadState<T>,
    modifier: Modifier,
    content: @Composable (T) -> Unit,
) {
    // Lays out two lazy items: the header, which is always present, and one column whose contents
    // depend on state.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { ScreenHeader(title = title, subtitle = subtitle, onBack = onBack) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The branches are tested in order. A state still loading shows the spinner even
                // if it also has an error or an item, and an error wins over an item. When all
                // three are unset, the column stays empty.
                when {
                    state.loading -> CircularProgressIndicator(
                        modifier = Modifier.padding(12.dp),
                        color = MaterialTheme.colorScheme.primary,
                    )
                    state.error != null -> InfoBanner(state.error, isError = true)
                    state.item != null -> content(state.item)
                }
            }
        }
    }
}

/** A headline over label and value lines. */
@Composable
private fun DetailCard(headline: String, lines: List<Pair<String, String>>) {
    // Each pair becomes one line of the form "label: value", so "Email" paired with "None" renders
    // as "Email: None".
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(headline, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.headlineSmall)
        lines.forEach { (label, value) ->
            Text(
                "$label: $value",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
