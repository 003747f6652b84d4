/*
 * Lists the customisation groups from CustomisationsViewModel beneath a create form. Each group
 * shows its type, whether it is required, its options with any added price, and a delete button.
 * The groups, error and loading flows are collected separately. The draft name, type, required
 * flag and option rows are remembered here and handed as state holders to CreateForm, together
 * with the view model. Deleting a group passes its id to viewModel.delete.
 */
package com.syteren.wallet.ui.screens.customisations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syteren.wallet.core.CurrencyFormatter
import com.syteren.wallet.data.model.CustomisationGroup
import com.syteren.wallet.data.model.CustomisationType
import com.syteren.wallet.ui.components.InfoBanner
import com.syteren.wallet.ui.components.ScreenHeader

/** The create form, then each customisation group with its options and a delete button. */
@Composable
fun CustomisationsScreen(
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: CustomisationsViewModel = viewModel(),
) {
    // Each flow is collected on its own, so a change in any one of them recomposes the screen.
    val groups by viewModel.groups.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val loading by viewModel.loading.collectAsStateWithLifecycle()
    // The form's values live here, so they survive the form item leaving composition.
    val options = remember { mutableStateListOf(OptionDraft(), OptionDraft()) }
    val name = remember { mutableStateOf("") }
    // A new group defaults to RADIO and not required.
    val type = remember { mutableStateOf(CustomisationType.RADIO) }
    val required = remember { mutableStateOf(false) }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            ScreenHeader(
                title = "Customisations",
                subtitle = "Options such as size or add-ons that shoppers pick at checkout.",
                onBack = onNavigateBack,
            )
        }
        // The state holders are passed, not their values, so CreateForm can both read and write
        // the drafts.
        item { CreateForm(options, viewModel, name, type, required) }
        // The error banner sits above the groups and does not hide them.
        error?.let { item { InfoBanner(it, isError = true) } }
        when {
            // The spinner shows only while loading with no groups. During a reload, groups that
            // are already loaded stay on screen.
            loading && groups.isEmpty() -> item { CircularProgressIndicator(modifier = Modifier.padding(24.dp)) }
            groups.isEmpty() -> item {
                Text("No customisations yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> items(groups, key = { it.id }) { g ->
                GroupRow(group = g, onDelete = { viewModel.delete(g.id) })
            }
        }
    }
}

/**
 * Shows one group as a card, with its text on the left and a delete icon on the right.
 */
@Composable
private fun GroupRow(group: CustomisationGroup, onDelete: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all the width left over, which keeps the delete icon at the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                group.name,
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleMedium,
            )
            // A required group gets " · Required" appended to its type label. Otherwise the label
            // stands alone.
            Text(
                group.typeEnum.label + if (group.required) " · Required" else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // This line is omitted when the group has no options. An option only shows a price
            // when priceDelta is above zero. For example, Large with a delta of 20 reads "Large
            // (+" then CurrencyFormatter's text for 20 and ")", while a delta of 0 reads just
            // "Large".
            if (group.options.isNotEmpty()) Text(
                group.options.joinToString(", ") { o ->
                    if (o.priceDelta > 0) "${o.label} (+${CurrencyFormatter.format(o.priceDelta)})" else o.label
                },
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The delete runs on the first tap, with no confirmation step.
        IconButton(onClick = onDelete) {
            // The content description names the group, so each delete icon can be told apart by
            // accessibility services.
            Icon(Icons.Rounded.Delete, "Delete ${group.name}", tint = MaterialTheme.colorScheme.error)
        }
    }
}

/** One customisation type to pick in the create form. */
@Composable
internal fun TypeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // FilterChip does not toggle itself. The caller must update whatever drives selected inside
    // onClick.
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}
