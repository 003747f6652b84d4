/*
 * Renders a card for entering a new customisation's name, type, required flag and priced option
 * rows, then passes them to the view model. Every edit writes straight into the MutableState
 * values and the SnapshotStateList of OptionDraft supplied by the caller, so the caller owns the
 * draft, its starting contents and its survival across recompositions. Option rows are edited only
 * while the type is not TEXT. On save the drafts are converted to CustomisationOption values, and
 * the form is reset only if viewModel.save returns true.
 */
package com.syteren.wallet.ui.screens.customisations

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.syteren.wallet.data.model.CustomisationOption
import com.syteren.wallet.data.model.CustomisationType
import com.syteren.wallet.ui.components.NexusTextField
import com.syteren.wallet.ui.components.PrimaryPill

/** Card for creating a new customisation together with its options. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CreateForm(
    options: SnapshotStateList<OptionDraft>,
    viewModel: CustomisationsViewModel,
    nameState: MutableState<String>,
    typeState: MutableState<CustomisationType>,
    requiredState: MutableState<Boolean>,
) {
    val scheme = MaterialTheme.colorScheme
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(scheme.surface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "New customisation",
            color = scheme.onBackground,
            style = MaterialTheme.typography.titleMedium,
        )
        NexusTextField(
            value = nameState.value,
            onValueChange = { nameState.value = it },
            label = "Name (e.g. Size, Add-ons)",
        )
        Text(
            "Type",
            color = scheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip is built per enum entry, and the chip whose entry equals typeState.value is
            // told it is selected. Tapping a chip overwrites the single stored type, so picking
            // another chip moves the selection rather than adding to it.
            CustomisationType.entries.forEach { t: CustomisationType ->
                TypeChip(t.label, typeState.value == t) {
                    typeState.value = t
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            Switch(
                checked = requiredState.value,
                onCheckedChange = { checked ->
                    requiredState.value = checked
                },
            )
            Spacer(Modifier.width(8.dp))
            Text("Required",
                color = scheme.onBackground)
        }
        // For TEXT the option editor is hidden, but the options list is not cleared, so any rows
        // it still holds are mapped and passed to save all the same.
        if (typeState.value != CustomisationType.TEXT) {
            Text(
                "Options",
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
            options.forEachIndexed { index, opt ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each row is replaced at its index with a copy instead of being mutated in
                    // place, because writing a new element into the SnapshotStateList is what
                    // makes Compose recompose that row.
                    NexusTextField(
                        value = opt.label,
                        onValueChange = { options[index] = opt.copy(label = it) },
                        label = "Option",
                        modifier = Modifier.weight(1.4f),
                    )
                    // Only digits and dots are kept, so typing "1,5a0" stores "150". Several dots
                    // can still get through, as in "1.2.3", and such text later parses to 0.0 when
                    // saved.
                    NexusTextField(
                        value = opt.price,
                        onValueChange = { v ->
                            options[index] = opt.copy(price = v.filter { ch -> ch.isDigit() || ch == '.' })
                        },
                        label = "+₱",
                        keyboardType = KeyboardType.Decimal,
                        modifier = Modifier.weight(1f),
                    )
                    // The index used for removal is the one captured from forEachIndexed when this
                    // row was composed.
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .clip(CircleShape)
                            .background(scheme.background)
                            .clickable {
                                // The size check means at least one option row always remains.
                                // Tapping remove on the only row does nothing.
                                if (options.size > 1) options.removeAt(index)
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Rounded.Close,
                            contentDescription = "Remove",
                            modifier = Modifier.size(16.dp),
                            tint = scheme.error,
                        )
                    }
                }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .clickable { options.add(OptionDraft()) }
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
            ) {
                Icon(
                    Icons.Rounded.Add,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = scheme.primary,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    "Add option",
                    color = scheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        // The name, type and flag are read before save is called, and the whole draft is sent
        // together. When save returns false, nothing is touched, so the user's input stays in
        // place for correction. After a successful save, the name is cleared, required is set to
        // false, the type goes back to RADIO and the options become two blank rows.
        PrimaryPill(
            text = "Save customisation",
            onClick = {
                val name = nameState.value
                val type = typeState.value
                val required = requiredState.value
                if (!viewModel.save(
                    name = name,
                    type = type,
                    required = required,
                    options = options.map {
                        // Labels are trimmed before saving. A price of "2.5" becomes a priceDelta
                        // of 2.5, while empty or unparsable text such as "" or "1.2.3" falls back
                        // to 0.0.
                        CustomisationOption(
                            label = it.label.trim(),
                            priceDelta = it.price.toDoubleOrNull() ?: 0.0,
                        )
                    },
                )) return@PrimaryPill
                nameState.value = ""
                requiredState.value = false
                typeState.value = CustomisationType.RADIO
                options.clear()
                options.add(OptionDraft())
                options.add(OptionDraft())
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
        )
    }
}
