/*
 * Renders a card for editing checkout details held in caller-owned mutable states: preset label,
 * branch, cashier and order reference. Each text field writes its edits straight back into its
 * state, so the caller reads the current values without any callback. Saved presets appear as
 * chips, and tapping one copies its branch, cashier and label into the states while leaving the
 * order reference untouched. The save button passes the current label, branch and cashier to the
 * local business-insights store, so the order reference is never part of a preset.
 */
package com.syteren.wallet.ui.screens.collect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BookmarkAdd
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.model.CheckoutPreset
import com.syteren.wallet.ui.components.NexusTextField
import com.syteren.wallet.ui.components.PrimaryPill

/**
 * The opt-in is required because FlowRow is an experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CheckoutMetadataItem(
    checkoutPresets: State<List<CheckoutPreset>>,
    branchName: MutableState<String>,
    cashierName: MutableState<String>,
    presetLabel: MutableState<String>,
    orderReference: MutableState<String>,
) {
Column(
    modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(18.dp))
        .background(MaterialTheme.colorScheme.surface)
        .padding(18.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
) {
    Text("Checkout metadata", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
    // When there are no presets the chip row is skipped entirely, so no empty spaced row is laid
    // out.
    if (checkoutPresets.value.isNotEmpty()) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chips wrap onto new lines as the list grows. Tapping any chip overwrites all three
            // preset fields at once, which discards whatever was typed in them.
            checkoutPresets.value.forEach { preset ->
                AssistChip(
                    onClick = {
                        branchName.value = preset.branchName
                        cashierName.value = preset.cashierName
                        presetLabel.value = preset.label
                    },
                    label = { Text(preset.label) },
                )
            }
        }
    }
    NexusTextField(
        value = presetLabel.value,
        onValueChange = { presetLabel.value = it },
        label = "Preset label",
        placeholder = "Morning shift / Mall kiosk / Online team",
    )
    NexusTextField(
        value = branchName.value,
        onValueChange = { branchName.value = it },
        label = "Branch",
        placeholder = "Main branch / Mall kiosk / Online team",
    )
    NexusTextField(
        value = cashierName.value,
        onValueChange = { cashierName.value = it },
        label = "Cashier",
        placeholder = "Staff handling this order",
    )
    NexusTextField(
        value = orderReference.value,
        onValueChange = { orderReference.value = it },
        label = "Order reference",
        placeholder = "INV-001 / Table-12 / Chat-Order-18",
    )
    // If the label is blank it is built from branch and cashier, each with its own default. For
    // example, a blank label, branch "Mall" and a blank cashier are saved as "Mall - Cashier". The
    // branch and cashier themselves are saved as typed, even when blank.
    PrimaryPill(
        text = "Save preset",
        leadingIcon = Icons.Rounded.BookmarkAdd,
        onClick = {
            ServiceLocator.localBusinessInsightsStore.saveCheckoutPreset(
                // Without a label, the preset is named "<branch> - <cashier>"
                label = presetLabel.value.ifBlank { "${branchName.value.ifBlank { "Branch" }} - ${cashierName.value.ifBlank { "Cashier" }}" },
                branchName = branchName.value,
                cashierName = cashierName.value,
            )
        },
        modifier = Modifier.fillMaxWidth().height(46.dp),
    )
}
}
