/*
 * Draws one rounded surface card inside a lazy list item, holding a theme chip row and two text
 * fields. Each control reads one of three caller-owned string states and writes edits straight
 * back into it, so the card keeps no state of its own. The caller reads the chosen values from
 * those same states, and each control redraws when its state changes.
 */
package com.syteren.wallet.ui.screens.store

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.syteren.wallet.ui.components.NexusTextField

/** Theme preset + redirect URL + custom field. */
class ThemeAndFieldsItem(
    private val theme: MutableState<String>,
    private val redirectUrl: MutableState<String>,
    private val customField: MutableState<String>,
) {
    /**
     * Declared as an extension on LazyItemScope, so it can only be called from inside a lazy list
     * item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "Theme",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onBackground,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A chip shows as selected only when the stored theme equals its label exactly, so
                // a value such as "amber" leaves all three unselected. Clicking the selected chip
                // sets the same value again and never clears the choice.
                listOf("Amber", "Midnight", "Ocean").forEach { t ->
                    FilterChip(
                        selected = theme.value == t,
                        onClick = { theme.value = t },
                        label = { Text(t) },
                    )
                }
            }
            // The URL is stored exactly as typed, and no format check is made here.
            NexusTextField(
                value = redirectUrl.value,
                onValueChange = { redirectUrl.value = it },
                label = "Redirect URL",
                placeholder = "https://yourstore.com/thank-you",
                keyboardType = KeyboardType.Uri,
            )
            // Free text stored as typed; the placeholder only suggests uses, and nothing here
            // restricts the input.
            NexusTextField(
                value = customField.value,
                onValueChange = { customField.value = it },
                label = "Custom field",
                placeholder = "Order note / membership ID / branch code",
            )
        }
    }
}
