/*
 * Shows a caller-owned MutableState<Boolean> as a ToggleCard labelled "Google Analytics"; the card
 * reads the value, and each change goes back into that same state.
 */
package com.syteren.wallet.ui.screens.store

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** Checkout studio list item toggling the "Google Analytics" option. */
internal class GoogleAnalyticsToggle(private val googleAnalytics: MutableState<Boolean>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        var checked by googleAnalytics
        // The setter lambda is wrapped in remember, so each recomposition gives ToggleCard the
        // same callback instance.
        ToggleCard(
            label = "Google Analytics",
            checked = checked,
            onCheckedChange = remember { { checked = it } },
        )
    }
}
