/*
 * Shows read-only detail pages for one transfer or one payout, found by id in the repository's
 * full list for the current environment. Each public screen loads its list in produceState and
 * turns the result into a state that holds the record, an error message, or neither. It then shows
 * a loading, error or content branch inside a shared scaffold. The content composables build their
 * layout from private card helpers and hand every navigation action to the caller's lambdas, so
 * this file performs no navigation itself. The two screens mirror each other; the payout version
 * adds fee, net amount and a settlement note, and has no resend action.
 */
package com.syteren.wallet.ui.screens.operations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.core.CurrencyFormatter
import com.syteren.wallet.data.model.Payout
import com.syteren.wallet.data.model.Transfer
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.ui.components.PrimaryPill
import com.syteren.wallet.ui.components.ScreenHeader
import com.syteren.wallet.ui.components.formatWhen

/**
 * Screen for one transfer. All navigation goes through the callbacks, and the repeat action
 * receives the recipient and note of the transfer on screen.
 */
@Composable
fun TransferDetailScreen(
    transferId: String,
    onBack: () -> Unit,
    onOpenBusinessActions: () -> Unit,
    onOpenBusinessWorkspace: () -> Unit,
    onOpenPaymentDetail: (String) -> Unit,
    onRepeatTransfer: (String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The producer restarts only when transferId changes. The environment is read once at start,
    // so switching environment while the screen stays open does not reload the list. The whole
    // transfer list is fetched and searched locally rather than fetched by id.
    val state by produceState(TransferDetailState(), transferId) {
        val env = ServiceLocator.environment.value
        value = when (val result = ServiceLocator.walletRepository.transfers(env)) {
            is Outcome.Ok -> TransferDetailState(
                transfer = result.data.firstOrNull { it.id == transferId },
                loading = false,
                error = result.data.none { it.id == transferId }.takeIf { it }?.let {
                    "Transfer record not found in this environment."
                },
            )
            is Outcome.Err -> TransferDetailState(loading = false, error = result.message)
        }
    }

    OperationDetailScaffold(
        title = "Transfer detail",
        subtitle = "Review merchant-to-merchant transfer context and linked operational actions.",
        onBack = onBack,
        modifier = modifier,
    ) {
        // Order matters: loading wins over everything, then error, then content; if no branch
        // applies, the item renders nothing. The !! calls are needed because state is a delegated
        // property, which Kotlin will not smart-cast even after a null check.
        when {
            state.loading -> LoadingCard()
            state.error != null -> ErrorCard(state.error!!)
            state.transfer != null -> TransferDetailContent(
                transfer = state.transfer!!,
                onOpenBusinessActions = onOpenBusinessActions,
                onOpenBusinessWorkspace = onOpenBusinessWorkspace,
                onOpenPaymentDetail = onOpenPaymentDetail,
                onRepeatTransfer = onRepeatTransfer,
            )
        }
    }
}

/**
 * Payout counterpart of TransferDetailScreen, built the same way but without a repeat action.
 */
@Composable
fun PayoutDetailScreen(
    payoutId: String,
    onBack: () -> Unit,
    onOpenBusinessActions: () -> Unit,
    onOpenBusinessWorkspace: () -> Unit,
    onOpenPaymentDetail: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Same loading rules as the transfer screen: keyed on payoutId only, environment read once,
    // and the id matched against the full payouts list.
    val state by produceState(PayoutDetailState(), payoutId) {
        val env = ServiceLocator.environment.value
        value = when (val result = ServiceLocator.walletRepository.payouts(env)) {
            is Outcome.Ok -> PayoutDetailState(
                payout = result.data.firstOrNull { it.id == payoutId },
                loading = false,
                error = result.data.none { it.id == payoutId }.takeIf { it }?.let {
                    "Payout record not found in this environment."
                },
            )
            is Outcome.Err -> PayoutDetailState(loading = false, error = result.message)
        }
    }

    OperationDetailScaffold(
        title = "Payout detail",
        subtitle = "Review settlement status, fees, and linked operational follow-up.",
        onBack = onBack,
        modifier = modifier,
    ) {
        when {
            state.loading -> LoadingCard()
            state.error != null -> ErrorCard(state.error!!)
            state.payout != null -> PayoutDetailContent(
                payout = state.payout!!,
                onOpenBusinessActions = onOpenBusinessActions,
                onOpenBusinessWorkspace = onOpenBusinessWorkspace,
                onOpenPaymentDetail = onOpenPaymentDetail,
            )
        }
    }
}

/**
 * Places the header and the body in a LazyColumn with 20 dp padding and 14 dp spacing. The body is
 * a single lazy item, so all its cards compose together; only the header and the body are separate
 * items.
 */
@Composable
private fun OperationDetailScaffold(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { ScreenHeader(title = title, subtitle = subtitle, onBack = onBack) }
        item { content() }
    }
}

@Composable
private fun TransferDetailContent(
    transfer: Transfer,
    onOpenBusinessActions: () -> Unit,
    onOpenBusinessWorkspace: () -> Unit,
    onOpenPaymentDetail: (String) -> Unit,
    onRepeatTransfer: (String, String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // replaceFirstChar upper-cases only the first character, so a status of "pending" shows as
        // "Pending" and the rest stays unchanged.
        HeroCard(
            headline = "Transfer to ${transfer.to}",
            accent = CurrencyFormatter.format(transfer.amount),
            supporting = "Status is ${transfer.status.replaceFirstChar { it.uppercase() }} in ${transfer.currency}.",
        )
        MetricRow(
            leftLabel = "Transfer ID",
            leftValue = transfer.id,
            rightLabel = "Created",
            rightValue = formatWhen(transfer.createdEpochSeconds).ifBlank { "Recent" },
        )
        MetricRow(
            leftLabel = "Sender",
            leftValue = transfer.from,
            rightLabel = "Recipient",
            rightValue = transfer.to,
        )
        TimelineCard(
            title = "Transfer timeline",
            entries = buildList {
                add("Transfer created from ${transfer.from} to ${transfer.to}.")
                add("Current status: ${transfer.status.replaceFirstChar { it.uppercase() }}.")
                // A null or blank note adds no entry, so this timeline has three or four numbered
                // lines.
                transfer.note?.takeIf { it.isNotBlank() }?.let { add("Merchant note: $it") }
                add("Use payment and activity screens for broader ledger context when reconciling movement.")
            },
        )
        ActionCard(
            primary = "Open merchant workspace",
            onPrimary = onOpenBusinessWorkspace,
            secondary = "Move from this transfer into customers, invoices, refunds, or staff actions when reconciliation needs broader business context.",
            secondaryLabel = "Open merchant actions",
            onSecondary = onOpenBusinessActions,
        )
        OutlinedButton(
            onClick = { onOpenPaymentDetail(transfer.id) },
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp),
        ) { Text("Open payment detail") }
        OutlinedButton(
            onClick = { onRepeatTransfer(transfer.to, transfer.note.orEmpty()) },
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp),
        ) { Text("Send again") }
    }
}

@Composable
private fun PayoutDetailContent(
    payout: Payout,
    onOpenBusinessActions: () -> Unit,
    onOpenBusinessWorkspace: () -> Unit,
    onOpenPaymentDetail: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        HeroCard(
            headline = payout.method?.replace('_', ' ')?.replaceFirstChar { it.uppercase() } ?: "Payout",
            accent = CurrencyFormatter.format(payout.amount),
            supporting = "Settlement status is ${payout.status.replaceFirstChar { it.uppercase() }} in ${payout.currency}.",
        )
        MetricRow(
            leftLabel = "Payout ID",
            leftValue = payout.id,
            rightLabel = "Created",
            rightValue = formatWhen(payout.createdEpochSeconds).ifBlank { "Recent" },
        )
        MetricRow(
            leftLabel = "Fee",
            leftValue = CurrencyFormatter.format(payout.feeAmount),
            rightLabel = "Net amount",
            rightValue = payout.netAmount?.let(CurrencyFormatter::format) ?: "Unavailable",
        )
        TimelineCard(
            title = "Settlement timeline",
            entries = buildList {
                // Here the method is not capitalised, so the same "bank_transfer" reads "bank
                // transfer" mid-sentence, and a null method reads "configured rail".
                add("Payout initiated via ${payout.method?.replace('_', ' ') ?: "configured rail"}.")
                add("Current status: ${payout.status.replaceFirstChar { it.uppercase() }}.")
                // Exactly one of this line and the next adds an entry: a non-blank failure message
                // is shown, otherwise the fixed no-failure sentence. This timeline therefore
                // always has four entries.
                payout.failureMessage?.takeIf { it.isNotBlank() }?.let { add("Latest settlement note: $it") }
                if (payout.failureMessage.isNullOrBlank()) add("No settlement failure note reported.")
                add("Use operations and payment detail views for reconciliation and support follow-up.")
            },
        )
        ActionCard(
            primary = "Open merchant workspace",
            onPrimary = onOpenBusinessWorkspace,
            secondary = "Use workspace tools for settlement follow-up, support context, and business-side remediation after payout review.",
            secondaryLabel = "Open merchant actions",
            onSecondary = onOpenBusinessActions,
        )
        OutlinedButton(
            onClick = { onOpenPaymentDetail(payout.id) },
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp),
        ) { Text("Open payment detail") }
    }
}

@Composable
private fun HeroCard(headline: String, accent: String, supporting: String) {
    // Top card: headline, then the amount in the primary colour, then a supporting status
    // sentence, stacked with 8 dp gaps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(headline, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.headlineSmall)
        Text(accent, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
        Text(supporting, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun MetricRow(leftLabel: String, leftValue: String, rightLabel: String, rightValue: String) {
    // Each card gets weight 1f, so the two share the row width equally whatever their text length.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        MetricCard(leftLabel, leftValue, modifier = Modifier.weight(1f))
        MetricCard(rightLabel, rightValue, modifier = Modifier.weight(1f))
    }
}

/**
 * The value is drawn above its label, the reverse of the parameter order.
 */
@Composable
private fun MetricCard(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(value, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun TimelineCard(title: String, entries: List<String>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
        // Entries are numbered from 1 by their position in the list, so callers pass plain
        // sentences without numbers.
        entries.forEachIndexed { index, entry ->
            Text(
                "${index + 1}. $entry",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Stacks the primary pill, then the secondary outlined button, then the explanatory text, in that
 * order. Note that secondary is the description and secondaryLabel is the button text.
 */
@Composable
private fun ActionCard(
    primary: String,
    onPrimary: () -> Unit,
    secondary: String,
    secondaryLabel: String,
    onSecondary: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        PrimaryPill(
            text = primary,
            onClick = onPrimary,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
        )
        OutlinedButton(
            onClick = onSecondary,
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp),
        ) {
            Text(secondaryLabel)
        }
        Text(secondary, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun LoadingCard() {
    // Centres the spinner horizontally in a padded full-width row; it is shown while state.loading
    // is true.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
    }
}

@Composable
private fun ErrorCard(message: String) {
    // Shows a fixed heading in the error colour, followed by the message passed in, which is
    // either the repository's error text or the not-found message.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Unable to load detail", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleMedium)
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}
