package com.syteren.wallet.ui.screens.payments

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.core.CurrencyFormatter
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.ui.components.InfoBanner
import com.syteren.wallet.ui.components.PrimaryPill
import com.syteren.wallet.ui.components.ScreenHeader
import com.syteren.wallet.ui.components.formatWhen

/**
 * One wallet activity entry, found by its reference among the recent activity of the current
 * environment, with the refunds that name it.
 */
@Composable
fun PaymentDetailScreen(
    paymentReference: String,
    onBackClick: () -> Unit,
    onBusinessClick: () -> Unit,
    onBusinessWorkspaceClick: () -> Unit,
    onRefundClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Reloads when the reference changes; the environment is read once per load.
    val state by produceState(PaymentDetailState(), paymentReference) {
        val env = ServiceLocator.environment.value
        val repo = ServiceLocator.walletRepository
        value = when (val wallet = repo.walletSnapshot(env)) {
            is Outcome.Ok -> PaymentDetailState(
                loading = false,
                activity = wallet.data.recent.firstOrNull { it.id == paymentReference },
                // Refunds that fail to load leave the list empty rather than hiding the payment.
                relatedRefunds = (repo.refundPreviews(env) as? Outcome.Ok)?.data.orEmpty()
                    .filter { it.paymentId == paymentReference },
            )
            is Outcome.Err -> PaymentDetailState(loading = false, error = wallet.message)
        }
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            ScreenHeader(
                title = "Payment detail",
                subtitle = "Review this payment, its refunds and follow-up actions.",
                onBack = onBackClick,
            )
        }
        val activity = state.activity
        when {
            state.loading -> item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                }
            }
            state.error != null -> item { InfoBanner(text = state.error.orEmpty(), isError = true) }
            activity == null -> item {
                InfoBanner(text = "Payment $paymentReference was not found in this environment.", isError = true)
            }
            else -> item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        activity.description ?: activity.kind,
                        color = MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        "${CurrencyFormatter.signed(activity.amount, activity.isCredit)} ${activity.currency}",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    val details = listOfNotNull(
                        activity.kind.replace('_', ' ').replaceFirstChar { it.uppercase() },
                        activity.runningBalance?.let { "Balance after ${CurrencyFormatter.format(it)}" },
                        formatWhen(activity.createdEpochSeconds).ifBlank { null },
                    )
                    Text(
                        details.joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // Refunds name a payment, so they are listed even when the reference is not a recent entry.
        if (state.relatedRefunds.isNotEmpty()) {
            item {
                Text(
                    "Refunds",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            items(state.relatedRefunds, key = { it.id }) { refund ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .clickable { onRefundClick(refund.id) }
                        .padding(14.dp),
                ) {
                    Text(
                        "${refund.amount?.let(CurrencyFormatter::format) ?: "Refund"} · ${refund.status}",
                        color = MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    refund.reason?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PrimaryPill(
                    text = "Open merchant workspace",
                    onClick = onBusinessWorkspaceClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                )
                OutlinedButton(
                    onClick = onBusinessClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp),
                ) { Text("Open merchant actions") }
            }
        }
    }
}
