/*
 * Collects an item's code, price and name into state held by the caller, shows the view model's
 * item error, and submits through vm.addItem. The busy flag in the UI state relabels the button
 * and makes clicks do nothing while it is set. After each submission the fields are emptied.
 */
package com.syteren.wallet.ui.screens.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.syteren.wallet.ui.components.InfoBanner
import com.syteren.wallet.ui.components.NexusTextField
import com.syteren.wallet.ui.components.PrimaryPill

/** Add‑item form; the field values are held by the enclosing screen. */
@Composable
internal fun LazyItemScope.AddItemForm(
    state: State<LiveSessionUiState>,
    vm: LiveSessionViewModel,
    codeState: MutableState<String>,
    priceState: MutableState<String>,
    nameState: MutableState<String>,
) {
    // Delegating to the caller's MutableStates means edits write straight into that state, so the
    // typed values outlive this item.
    var code by codeState
    var price by priceState
    var name by nameState
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Add item", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            NexusTextField(
                value = code, onValueChange = { code = it }, label = "Code (e.g. A1)",
                modifier = Modifier.weight(1f),
            )
            // The price filter keeps only digits and dots, so "12.5a" becomes "12.5", while
            // "1.2.3" still passes.
            NexusTextField(
                value = price, label = "Price", modifier = Modifier.weight(1f),
                keyboardType = KeyboardType.Decimal, prefix = "₱",
                onValueChange = { input -> price = input.filter { it.isDigit() || it == '.' } },
            )
        }
        NexusTextField(value = name, onValueChange = { name = it }, label = "Item name")
        // When itemError is null, no banner is shown.
        state.value.itemError?.let { InfoBanner(text = it, isError = true) }
        PrimaryPill(
            text = if (state.value.busy) "Saving…" else "Add item",
            onClick = {
                if (!state.value.busy) {
                    // A price that does not parse falls back to 0.0, so an empty field or "1.2.3"
                    // submits 0.0.
                    vm.addItem(code, name, price.toDoubleOrNull() ?: 0.0)
                    // The fields are cleared as soon as addItem is called, whether or not the add
                    // later succeeds.
                    code = ""; name = ""; price = ""
                }
            },
            modifier = Modifier.fillMaxWidth().height(46.dp),
        )
    }
}
