/*
 * Runs a merchant action screen where one selected tool decides the guide card, the preset chips,
 * the input fields shown and the view-model call made on submit. All tools share the three text
 * slots primaryText, secondText and thirdText, and each tool reads them in its own way, so they
 * are cleared on a tool switch and overwritten by a preset. The Create button parses these slots
 * into typed arguments and dispatches by tool, but does nothing while state.loading is true.
 * Results come back through the collected state and appear as banners at the bottom.
 */
package com.syteren.wallet.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Api
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Webhook
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.syteren.wallet.ui.components.PrimaryPill
import com.syteren.wallet.ui.components.InfoBanner
import com.syteren.wallet.ui.components.NexusTextField
import com.syteren.wallet.ui.components.ScreenHeader

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AdminActionsScreen(onBack: () -> Unit, viewModel: AdminActionsViewModel = viewModel()) {
    // Collects the view model's state in a lifecycle-aware way, and this screen reads its loading,
    // error and message fields.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Kept with plain remember, so the chosen tool and the typed text survive recomposition but
    // not a configuration change.
    var tool by remember { mutableStateOf(Tool.CUSTOMER) }
    // The slot's meaning depends on the tool: secondText is the email for CUSTOMER, the quantity
    // for INVOICE, the amount for REFUND and the PIN for CASHIER.
    var primaryText by remember { mutableStateOf("") }
    var secondText by remember { mutableStateOf("") }
    var thirdText by remember { mutableStateOf("") }
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(20.dp),
    ) {
        ScreenHeader(
            "Business actions",
            "Create customers, invoices, refunds, cashiers and developer tooling from one merchant command screen.",
            onBack,
        )
        Spacer(Modifier.height(12.dp))
        // guide(tool) builds a fresh ToolGuide on each call and is called three times per
        // recomposition, which is harmless because it has no side effects.
        GuideCard(guide(tool))
        Spacer(Modifier.height(14.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The order of Tool.entries sets the order of the chips.
            for (option in Tool.entries) FilterChip(
                selected = tool == option,
                // Switching tools clears all inputs
                onClick = {
                    tool = option
                    primaryText = ""
                    secondText = ""
                    thirdText = ""
                },
                label = { Text(option.label) },
            )
        }
        Spacer(Modifier.height(20.dp))
        // Hides the template row for tools whose guide returns an empty preset list, which are
        // REVOKE_KEY and REPLAY_WEBHOOK.
        if (guide(tool).presets.isNotEmpty()) {
            Text("Quick templates", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(8.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A preset replaces all three slots, blanks included, so choosing "Walk-in buyer"
                // after typing an email clears that email.
                items(guide(tool).presets) { preset ->
                    FilterChip(
                        selected = false,
                        onClick = {
                            primaryText = preset.primary
                            secondText = preset.secondary
                            thirdText = preset.third
                        },
                        label = { Text(preset.label) },
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
        }
        // Tools that show a single field leave secondText and thirdText unused, and the switch
        // handler has already emptied them.
        when (tool) {
            Tool.CUSTOMER -> {
                NexusTextField(primaryText, { primaryText = it }, "Customer name")
                Spacer(Modifier.height(10.dp))
                NexusTextField(secondText, { secondText = it }, "Email (optional)", keyboardType = KeyboardType.Email)
                Spacer(Modifier.height(10.dp))
                NexusTextField(thirdText, { thirdText = it }, "Phone (optional)", keyboardType = KeyboardType.Phone)
            }
            Tool.INVOICE -> {
                NexusTextField(primaryText, { primaryText = it }, "Description")
                Spacer(Modifier.height(10.dp))
                // A decimal keyboard does not restrict the text itself, so the value is only
                // checked when it is parsed at submit.
                NexusTextField(secondText, { secondText = it }, "Quantity", keyboardType = KeyboardType.Decimal)
                Spacer(Modifier.height(10.dp))
                NexusTextField(thirdText, { thirdText = it }, "Unit amount", prefix = "₱", keyboardType = KeyboardType.Decimal)
            }
            Tool.REFUND -> {
                NexusTextField(primaryText, { primaryText = it }, "Payment ID", placeholder = "pay_…")
                Spacer(Modifier.height(10.dp))
                NexusTextField(secondText, { secondText = it }, "Amount (blank = full)", prefix = "₱", keyboardType = KeyboardType.Decimal)
                Spacer(Modifier.height(10.dp))
                NexusTextField(thirdText, { thirdText = it }, "Reason", placeholder = "requested_by_customer")
            }
            Tool.CASHIER -> {
                NexusTextField(primaryText, { primaryText = it }, "Cashier name")
                Spacer(Modifier.height(10.dp))
                // PIN keeps digits only, at most four
                NexusTextField(secondText, { secondText = it.filter(Char::isDigit).take(4) }, "4-digit PIN", keyboardType = KeyboardType.Number)
            }
            // Each of these single-field tools passes primaryText to the view model unchanged.
            Tool.API_KEY -> NexusTextField(primaryText, { primaryText = it }, "Key label", placeholder = "Mobile integration")
            Tool.WEBHOOK -> NexusTextField(primaryText, { primaryText = it }, "HTTPS webhook URL", keyboardType = KeyboardType.Uri)
            Tool.REVOKE_KEY -> NexusTextField(primaryText, { primaryText = it }, "API key ID")
            Tool.REPLAY_WEBHOOK -> NexusTextField(primaryText, { primaryText = it }, "Webhook delivery ID")
        }
        Spacer(Modifier.height(20.dp))
        // The label switches to "Working…" while a request is in flight.
        PrimaryPill(
            if (state.loading) "Working…" else "Create",
            {
                // Taps made while loading are dropped, not queued, which stops duplicate creates
                // from repeated presses.
                if (!state.loading) when (tool) {
                    Tool.CUSTOMER -> viewModel.customer(primaryText, secondText, thirdText)
                    // A blank or unparseable quantity becomes 1.0 and a unit amount becomes 0.0.
                    // For example, "2" and "850" send 2.0 and 850.0, while "abc" and "850" send
                    // 1.0 and 850.0.
                    Tool.INVOICE -> viewModel.invoice(primaryText, secondText.toDoubleOrNull() ?: 1.0, thirdText.toDoubleOrNull() ?: 0.0)
                    // A null amount is the full-refund case named on the field label. Text that
                    // does not parse sends 0.0, which the server refuses, rather than a full
                    // refund. A blank reason sends "requested_by_customer".
                    Tool.REFUND -> viewModel.refund(
                        primaryText,
                        secondText.ifBlank { null }?.let { it.toDoubleOrNull() ?: 0.0 },
                        thirdText.ifBlank { "requested_by_customer" },
                    )
                    // The PIN is passed exactly as typed. The field filter keeps it to at most
                    // four digits, but nothing here stops a shorter PIN such as "12".
                    Tool.CASHIER -> viewModel.cashier(primaryText, secondText)
                    Tool.API_KEY -> viewModel.apiKey(primaryText)
                    Tool.WEBHOOK -> viewModel.webhook(primaryText)
                    Tool.REVOKE_KEY -> viewModel.revokeApiKey(primaryText)
                    Tool.REPLAY_WEBHOOK -> viewModel.replayWebhook(primaryText)
                }
            },
            Modifier
                .fillMaxWidth()
                .height(52.dp),
        )
        Spacer(Modifier.height(16.dp))
        // The error and the message are checked separately, so both banners show if the state
        // holds both.
        state.error?.let { InfoBanner(it, isError = true) }
        state.message?.let { InfoBanner("Created successfully. $it") }
    }
}

/**
 * Renders the explanatory card for the current tool: an icon, a title, a subtitle and a short
 * action label in the primary colour.
 */
@Composable
private fun GuideCard(guide: ToolGuide) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(18.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon has no content description, so accessibility services treat it as decorative.
        Icon(guide.icon, null, tint = MaterialTheme.colorScheme.primary)
        Column {
            Text(guide.title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
            Text(guide.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(4.dp))
            Text(guide.actionLabel, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Maps each tool to its static guide text and presets. Paired tools share one card and pick their
 * presets by testing which tool of the pair was passed in.
 */
private fun guide(tool: Tool) = when (tool) {
    Tool.CUSTOMER -> ToolGuide(
        Icons.Rounded.Groups,
        "Customer creation",
        "Add a customer record for billing, invoicing and repeat-payment flows.",
        "Creates a customer instantly",
        listOf(
            ToolPreset("Walk-in buyer", "Walk-in buyer", "", ""),
            ToolPreset("VIP client", "VIP Client", secondary = "vip@example.com", third = "09171234567"),
        ),
    )
    Tool.INVOICE -> ToolGuide(
        Icons.AutoMirrored.Rounded.ReceiptLong,
        "Invoice issue",
        "Generate a one-line invoice directly from mobile for service work or remote orders.",
        "Best for quick billing",
        listOf(
            ToolPreset("Consulting", "Consulting retainer", secondary = "1", third = "5000"),
            ToolPreset("Delivery order", "Delivery order", secondary = "2", third = "850"),
        ),
    )
    Tool.REFUND -> ToolGuide(
        Icons.Rounded.Payments,
        "Refund action",
        "Reverse a payment fully or partially using a payment ID from your dashboard or activity trail.",
        "Supports full or partial refunds",
        listOf(
            ToolPreset("Customer request", "pay_", secondary = "", third = "requested_by_customer"),
            ToolPreset("Duplicate payment", "pay_", secondary = "", third = "duplicate"),
        ),
    )
    Tool.CASHIER -> ToolGuide(
        Icons.Rounded.Groups,
        "Cashier setup",
        "Create a staff identity for POS-style operations and assign a secure 4-digit PIN.",
        "Useful for in-person selling teams",
        listOf(
            ToolPreset("Front counter", "Front Counter", secondary = "1234", third = ""),
            ToolPreset("Branch lead", "Branch Lead", secondary = "2468", third = ""),
        ),
    )
    // Both key tools show the same card, and only API_KEY offers label presets, because revoking
    // needs a real key ID.
    Tool.API_KEY, Tool.REVOKE_KEY -> ToolGuide(
        Icons.Rounded.Api,
        "Developer access",
        "Manage integration keys for mobile-managed webhooks, store workflows and external systems.",
        "Use carefully in live mode",
        if (tool == Tool.API_KEY) listOf(
            ToolPreset("Mobile integration", "Mobile integration"),
            ToolPreset("Store checkout", "Store checkout"),
        ) else emptyList(),
    )
    // Both webhook tools share this card, and only WEBHOOK offers endpoint presets, because a
    // replay needs an existing delivery ID.
    Tool.WEBHOOK, Tool.REPLAY_WEBHOOK -> ToolGuide(
        Icons.Rounded.Webhook,
        "Webhook delivery",
        "Register or replay webhook deliveries for operational automations and integrations.",
        "Great for alerting and automation",
        if (tool == Tool.WEBHOOK) listOf(
            ToolPreset("Production endpoint", "https://example.com/webhooks/syteren"),
            ToolPreset("Staging endpoint", "https://staging.example.com/webhooks/syteren"),
        ) else emptyList(),
    )
}
