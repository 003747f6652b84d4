/*
 * Binds a caller-owned MutableState<Boolean> to a ToggleCard labelled "Meta Pixel"; the caller
 * sees each toggle because the change is written into the state it passed in.
 */
package com.syteren.wallet.ui.screens.store

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** Checkout studio list item toggling the "Meta Pixel" option. */
internal class MetaPixelToggle(private val metaPixel: MutableState<Boolean>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading and assigning checked goes straight to metaPixel, so no copy of the value is
        // kept here.
        var checked by metaPixel
        ToggleCard(
            label = "Meta Pixel",
            checked = checked,
            onCheckedChange = remember { { checked = it } },
        )
    }
}
