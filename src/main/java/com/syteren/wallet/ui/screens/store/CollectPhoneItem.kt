/*
 * Passes the caller-owned boolean state to ToggleCard and writes each change straight back into
 * it, so the parent always holds the current choice.
 */
package com.syteren.wallet.ui.screens.store

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Toggle for collecting the customer's phone at checkout. */
class CollectPhoneItem(
    private val collectPhone: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        ToggleCard("Collect phone", collectPhone.value, { collectPhone.value = it })
    }
}
