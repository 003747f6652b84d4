/*
 * Renders the merchant home screen as one scrolling list: a balance header, a totals row, quick
 * action buttons, saved shortcut buttons, and cards that hand navigation back to the caller
 * through lambdas. DashboardScreen reads wallet, business name, environment and error from
 * DashboardViewModel, and reads the saved presets straight from ServiceLocator's
 * localBusinessInsightsStore. It then passes plain values into the private card composables below.
 * None of the cards navigate or fetch by themselves: each tap ends in one of the callback
 * parameters or in viewModel.setLive.
 */
package com.syteren.wallet.ui.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.core.CurrencyFormatter
import com.syteren.wallet.ui.components.EnvironmentToggle
import com.syteren.wallet.ui.components.PrimaryPill
import com.syteren.wallet.ui.theme.nexusAccent

/**
 * The screen owns no navigation: each on* parameter is invoked as given, and the preset callbacks
 * receive the stored preset strings unchanged. The default viewModel comes from viewModel(), so it
 * is scoped to the nearest ViewModelStoreOwner rather than recreated on recomposition; passing one
 * in replaces it.
 */
@Composable
fun DashboardScreen(
    onSend: () -> Unit,
    onSendPreset: (recipient: String, note: String) -> Unit,
    onWithdraw: () -> Unit,
    onWithdrawPreset: (method: String, accountNo: String, accountName: String, bankCode: String) -> Unit,
    onAddFunds: () -> Unit,
    onOpenCollect: () -> Unit,
    onOpenActivity: () -> Unit,
    onOpenOperations: () -> Unit,
    onOpenBusiness: () -> Unit,
    onOpenBilling: () -> Unit,
    onOpenStore: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: DashboardViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and each
    // new state value recomposes the whole list.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Coming back to the screen (after a send, a payout, a sale…) reloads what it shows.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refresh() }
    // The presets come from the store rather than the ViewModel, so a preset saved elsewhere
    // appears here as soon as the flow emits, without waiting for refresh.
    val sendPresets by ServiceLocator.localBusinessInsightsStore.sendRecipientPresets.collectAsStateWithLifecycle()
    val payoutPresets by ServiceLocator.localBusinessInsightsStore.payoutPresets.collectAsStateWithLifecycle()
    // A missing wallet counts as no entries, so the totals below read zero rather than failing.
    val recent = state.wallet?.recent ?: emptyList()
    // Totals cover only the entries in recent, not the full history, and are split by isCredit.
    // Example: credits of 100.0 and 50.0 plus one debit of 30.0 give Money in 150.0, Money out
    // 30.0 and Transactions 3. Amounts are summed as stored, with no sign change.
    val credits = recent.filter { it.isCredit }.sumOf { it.amount }
    val debits = recent.filterNot { it.isCredit }.sumOf { it.amount }

    // Items appear in the order declared. The error line and the presets section are added only
    // when their conditions hold, so the positions of later items shift with them.
    LazyColumn(
        modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            // When wallet is null the balance falls back to 0.0, but HeroCard shows the loading
            // text instead of the amount while isLoading is true. Both envLabel and isLive come
            // from the same flag, so the label and the toggle cannot disagree.
            HeroCard(
                businessName = state.businessName,
                balance = state.wallet?.availablePhp ?: 0.0,
                isLoading = state.isLoading,
                envLabel = if (state.isLive) "Live" else "Sandbox",
                isLive = state.isLive,
                onEnvironmentChange = viewModel::setLive,
            )
        }

        // Because state is a delegated local, error cannot be smart-cast after the null check, so
        // orEmpty supplies the non-null String that Text needs.
        if (state.error != null) {
            item {
                Text(
                    text = state.error.orEmpty(),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        item {
            // Each card gets weight 1f, which splits the row into equal thirds whatever the text
            // length.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                InsightCard("Money in", CurrencyFormatter.format(credits), Modifier.weight(1f))
                InsightCard("Money out", CurrencyFormatter.format(debits), Modifier.weight(1f))
                InsightCard("Transactions", recent.size.toString(), Modifier.weight(1f))
            }
        }
        item {
            Text("Quick actions", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
        }
        item {
            // Four equal-width pills. Collect calls the same onOpenCollect as the Collect card
            // further down.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                PrimaryPill("Send", onSend, modifier = Modifier.weight(1f))
                PrimaryPill("Withdraw", onWithdraw, modifier = Modifier.weight(1f))
                PrimaryPill("Collect", onOpenCollect, modifier = Modifier.weight(1f))
                PrimaryPill("Add funds", onAddFunds, modifier = Modifier.weight(1f))
            }
        }
        // If both preset lists are empty, neither the heading nor the column is emitted.
        if (sendPresets.isNotEmpty() || payoutPresets.isNotEmpty()) {
            item {
                Text("Saved presets", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Send presets are always listed before payout presets. Each pill passes its
                    // preset's stored strings through unchanged.
                    sendPresets.forEach { preset ->
                        PrimaryPill(
                            "Send to ${preset.label}",
                            { onSendPreset(preset.merchantRef, preset.note) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // Payout pills show the label as stored, with no prefix, unlike the send pills
                    // above.
                    payoutPresets.forEach { preset ->
                        PrimaryPill(
                            preset.label,
                            { onWithdrawPreset(preset.method, preset.accountNo, preset.accountName, preset.bankCode) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
        // The business hub card, the View reports pill and the Business tools card all invoke
        // onOpenBusiness.
        item {
            FeatureCard(
                Icons.Default.AccountBox,
                "Business hub",
                "Profile, team, customers and reporting for your merchant account.",
                "Open business",
                onOpenBusiness,
            )
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                    // Reads the same recent list as the Transactions card above, with 0 when the
                    // wallet is absent.
                    MetricTile("Recent entries", (state.wallet?.recent?.size ?: 0).toString(), Modifier.weight(1f))
                    MetricTile("Mode", if (state.isLive) "Live" else "Sandbox", Modifier.weight(1f))
                }
                PrimaryPill("View reports", onOpenBusiness, modifier = Modifier.fillMaxWidth())
            }
        }
        item {
            Text("Workspace", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
        }
        item {
            FeatureCard(
                Icons.Default.DateRange,
                "Activity",
                "Review incoming and outgoing payments.",
                "Open activity",
                onOpenActivity,
            )
        }
        item {
            FeatureCard(
                Icons.Default.AddCircle,
                "Collect",
                "Request money and share payment links.",
                "Open collect",
                onOpenCollect,
            )
        }
        item {
            FeatureCard(
                Icons.Default.AccountBox,
                "Business tools",
                "Manage your business details and insights.",
                "Open tools",
                onOpenBusiness,
            )
        }
        item {
            FeatureCard(
                Icons.Default.Build,
                "Operations",
                "Track payouts, settlements and daily operations.",
                "Open operations",
                onOpenOperations,
            )
        }
        item {
            FeatureCard(
                Icons.Default.Email,
                "Billing",
                "Create invoices and follow up on payments.",
                "Open billing",
                onOpenBilling,
            )
        }
        item {
            FeatureCard(
                Icons.Default.ShoppingCart,
                "Store",
                "Sell products with mobile POS-style checkout.",
                "Open store",
                onOpenStore,
            )
        }
        // These tiles take no callback and are not clickable.
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                CompactFeature(Icons.Default.Lock, "Secure", "Protected payments", Modifier.weight(1f))
                CompactFeature(Icons.Default.Notifications, "Alerts", "Stay on top of activity", Modifier.weight(1f))
            }
        }
    }
}

/**
 * Draws the top banner. It only displays values and forwards toggle changes through
 * onEnvironmentChange.
 */
@Composable
private fun HeroCard(
    businessName: String,
    balance: Double,
    isLoading: Boolean,
    envLabel: String,
    isLive: Boolean,
    onEnvironmentChange: (Boolean) -> Unit,
) {
    // Clip comes before background so the gradient is cut to the rounded shape. Padding comes last
    // so the content sits inside the colored area.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp)).background(
            Brush.linearGradient(
                listOf(nexusAccent, Color(0xFFCB5D16), Color(0xFF71300A)),
            ),
        ).padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
            // Weight 1f lets the text column take all the width left after EnvironmentToggle is
            // measured, so a long business name wraps instead of pushing the toggle off screen.
            Column(modifier = Modifier.weight(1f)) {
                Text("Merchant command center", color = Color.White.copy(alpha = 0.88f), style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(8.dp))
                // Blank or whitespace-only names fall back to the fixed title.
                Text(
                    businessName.ifBlank { "SyteRen Revamp" },
                    color = Color.White,
                    style = MaterialTheme.typography.headlineMedium,
                )
                Spacer(Modifier.height(10.dp))
                // While loading, this text replaces the amount, so the 0.0 fallback balance is not
                // shown during that time.
                Text(
                    text = if (isLoading) "Loading balance..." else CurrencyFormatter.format(balance),
                    color = Color.White,
                    style = MaterialTheme.typography.displaySmall.copy(fontWeight = FontWeight.Bold),
                )
                Text("Available balance in $envLabel mode", color = Color.White.copy(alpha = 0.88f), style = MaterialTheme.typography.bodyMedium)
            }
            EnvironmentToggle(isLive = isLive, onChange = onEnvironmentChange)
        }
        Text(
            "Built as a full merchant super-app foundation: payments, collect, operations, reporting, business tools and mobile POS-style workflows.",
            color = Color.White.copy(alpha = 0.94f),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Shows the label on top and the value below in titleMedium; used for the three totals.
 */
@Composable
private fun InsightCard(title: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.clip(RoundedCornerShape(18.dp)).background(MaterialTheme.colorScheme.surface).padding(14.dp),
    ) {
        Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(6.dp))
        Text(value, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * Reverses InsightCard's order: the value comes first in the accent color, with the title beneath
 * in small text.
 */
@Composable
private fun MetricTile(title: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)).padding(14.dp),
    ) {
        Text(value, color = nexusAccent, style = MaterialTheme.typography.headlineSmall)
        Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * The icon is decorative, with no content description. The card's only action is the full-width
 * pill, fixed at 46dp high, which calls onClick.
 */
@Composable
private fun FeatureCard(
    icon: ImageVector,
    title: String,
    description: String,
    action: String,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(MaterialTheme.colorScheme.surface).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(icon, contentDescription = null, tint = nexusAccent)
        Text(title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleLarge)
        Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        PrimaryPill(action, onClick, modifier = Modifier.fillMaxWidth().height(46.dp))
    }
}

/**
 * Works like FeatureCard without a button: icon, title and description only, sized by the caller's
 * modifier.
 */
@Composable
private fun CompactFeature(icon: ImageVector, title: String, description: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier.clip(RoundedCornerShape(18.dp)).background(MaterialTheme.colorScheme.surface).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(icon, contentDescription = null, tint = nexusAccent)
        Text(title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
        Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}
