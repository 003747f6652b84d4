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
 * Form for checkout metadata. The caller owns all five state holders, and every edit writes
 * straight into them with no validation.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CheckoutMetadataItem(
    checkoutPresetsDelegate: State<List<CheckoutPreset>>,
    branchNameDelegate: MutableState<String>,
    cashierNameDelegate: MutableState<String>,
    presetLabelDelegate: MutableState<String>,
    orderReferenceDelegate: MutableState<String>,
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
    // When there are no saved presets the chip row is left out completely, not drawn empty.
    if (checkoutPresetsDelegate.value.isNotEmpty()) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Tapping a chip overwrites branch, cashier and label, but leaves the order reference
            // as it is.
            checkoutPresetsDelegate.value.forEach { preset ->
                AssistChip(
                    onClick = {
                        branchNameDelegate.value = preset.branchName
                        cashierNameDelegate.value = preset.cashierName
                        presetLabelDelegate.value = preset.label
                    },
                    label = { Text(preset.label) },
                )
            }
        }
    }
    NexusTextField(
        value = presetLabelDelegate.value,
        onValueChange = { presetLabelDelegate.value = it },
        label = "Preset label",
        placeholder = "Morning shift / Mall kiosk / Online team",
    )
    NexusTextField(
        value = branchNameDelegate.value,
        onValueChange = { branchNameDelegate.value = it },
        label = "Branch",
        placeholder = "Main branch / Mall kiosk / Online team",
    )
    NexusTextField(
        value = cashierNameDelegate.value,
        onValueChange = { cashierNameDelegate.value = it },
        label = "Cashier",
        placeholder = "Staff handling this order",
    )
    NexusTextField(
        value = orderReferenceDelegate.value,
        onValueChange = { orderReferenceDelegate.value = it },
        label = "Order reference",
        placeholder = "INV-001 / Table-12 / Chat-Order-18",
    )
    // Only label, branch and cashier are saved. Branch and cashier are stored as typed, even if
    // blank, and only the label gets placeholders. Whitespace counts as blank, so label "  ",
    // branch "Mall" and an empty cashier give "Mall - Cashier".
    PrimaryPill(
        text = "Save preset",
        leadingIcon = Icons.Rounded.BookmarkAdd,
        onClick = {
            ServiceLocator.localBusinessInsightsStore.saveCheckoutPreset(
                // Without a label, the preset is named "<branch> - <cashier>"
                label = presetLabelDelegate.value.ifBlank { "${branchNameDelegate.value.ifBlank { "Branch" }} - ${cashierNameDelegate.value.ifBlank { "Cashier" }}" },
                branchName = branchNameDelegate.value,
                cashierName = cashierNameDelegate.value,
            )
        },
        modifier = Modifier.fillMaxWidth().height(46.dp),
    )
}
}
