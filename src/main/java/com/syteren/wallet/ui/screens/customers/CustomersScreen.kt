/*
 * Pairs a create-customer form with the list of existing customers, both driven by the state flow
 * of CustomersViewModel. The name, email and phone drafts are remembered in this composable, and
 * the Save button passes them to createCustomer. The view model reports progress through creating,
 * a failure through createError, and a success through createdName. When createdName becomes
 * non-null the form clears, and a banner stays until a tap on it calls clearCreated. Drawing the
 * list is delegated to records, a LazyListScope extension that the invoices screen also uses.
 */
package com.syteren.wallet.ui.screens.customers

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syteren.wallet.ui.components.InfoBanner
import com.syteren.wallet.ui.components.NexusTextField
import com.syteren.wallet.ui.components.PrimaryPill
import com.syteren.wallet.ui.components.ScreenHeader

/**
 * viewModel() gets its instance from the nearest ViewModelStoreOwner, so the same view model
 * survives recomposition.
 */
@Composable
fun CustomersScreen(
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: CustomersViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes when it returns.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // remember keeps these drafts only while this composable stays in composition.
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // A saved customer clears the form for the next one.
    LaunchedEffect(state.createdName) {
        // The effect runs on first composition and again each time createdName changes. This check
        // skips the runs where the name is null, such as the first one.
        if (state.createdName != null) {
            name = ""
            email = ""
            phone = ""
        }
    }
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // environmentLabel is read straight from the view model, not from the collected state.
        item {
            ScreenHeader(
                title = "Customers",
                subtitle = "Customers in ${viewModel.environmentLabel} mode.",
                onBack = onNavigateBack,
            )
        }
        item { NexusTextField(value = name, onValueChange = { name = it }, label = "Customer name") }
        item {
            NexusTextField(
                value = email,
                onValueChange = { email = it },
                label = "Email (optional)",
                keyboardType = KeyboardType.Email,
            )
        }
        item {
            NexusTextField(
                value = phone,
                onValueChange = { phone = it },
                label = "Phone (optional)",
                keyboardType = KeyboardType.Phone,
            )
        }
        item {
            // While creating is true, the label reads "Saving…" and a tap does nothing, so a
            // second press cannot start another create. Email and phone are passed exactly as
            // typed, even when they are empty.
            PrimaryPill(
                text = if (state.creating) "Saving…" else "Save customer",
                onClick = { if (!state.creating) viewModel.createCustomer(name, email, phone) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The error banner is present only while createError is non-null.
        state.createError?.let { item { InfoBanner(it, isError = true) } }
        // The success banner is dismissed by tapping it, which calls clearCreated. Clearing the
        // form is handled by the effect above, not here.
        state.createdName?.let {
            item {
                InfoBanner(
                    text = "Customer $it created. Tap to dismiss.",
                    modifier = Modifier.clickable(onClick = viewModel::clearCreated),
                )
            }
        }
        // Customer ids are the item keys, so they must be unique within the list.
        records(
            error = state.error,
            loading = state.loading,
            records = state.customers,
            none = "No customers yet.",
            key = { it.id },
        ) { customer ->
            Text(
                customer.name,
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.bodyLarge,
            )
            // listOfNotNull drops a null email or phone. A customer with neither shows only the
            // name line.
            listOfNotNull(customer.email, customer.phone).forEach {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * The list part of a record screen, as on Activity: an error replaces the list, the spinner shows
 * only before the first load, and each record is a card of the lines [content] writes.
 */
internal fun <T> LazyListScope.records(
    error: String?,
    loading: Boolean,
    records: List<T>,
    none: String,
    key: (T) -> Any,
    content: @Composable (T) -> Unit,
) {
    // The checks run in order, and the first match wins. An error hides the list even when records
    // are already loaded. While loading with 3 records already present, the cards stay visible and
    // no spinner shows.
    if (error != null) {
        item { InfoBanner(error, isError = true) }
    } else if (loading && records.isEmpty()) {
        // The spinner appears only when a load is running and there is nothing yet to show.
        item {
            CircularProgressIndicator(
                modifier = Modifier.padding(12.dp),
                color = MaterialTheme.colorScheme.primary,
            )
        }
    } else if (records.isEmpty()) {
        // This shows the caller's empty text once loading has ended with no records.
        item {
            Text(none, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    } else {
        // Each record becomes a rounded surface card with 14dp padding. The lines that content
        // writes are stacked in its Column.
        items(records, key = key) { record ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(14.dp),
            ) { content(record) }
        }
    }
}
