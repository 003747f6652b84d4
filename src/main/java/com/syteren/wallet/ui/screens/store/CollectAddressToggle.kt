/*
 * Binds a caller-owned MutableState<Boolean> to a ToggleCard labelled "Collect address", so the
 * item shows the state's value and writes each change back into that shared state.
 */
package com.syteren.wallet.ui.screens.store

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** Checkout studio list item toggling the "Collect address" option. */
internal class CollectAddressToggle(private val collectAddress: MutableState<Boolean>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading through the delegate makes this item recompose whenever the state changes.
        var checked by collectAddress
        ToggleCard(
            label = "Collect address",
            checked = checked,
            onCheckedChange = remember { { checked = it } },
        )
    }
}
