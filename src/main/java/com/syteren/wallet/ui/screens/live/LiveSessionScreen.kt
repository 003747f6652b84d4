/*
 * Shows one live-selling session, which the view model loads by the given id. The screen offers a
 * button that switches the session between live and ended, an add-item form, and the session's
 * items with their prices. Every composition reads one snapshot of the state, which holds the
 * session, items, loading, busy and error values. The code, price and name drafts are remembered
 * here and passed, along with the state and the view model, to AddItemForm.
 */
package com.syteren.wallet.ui.screens.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syteren.wallet.core.CurrencyFormatter
import com.syteren.wallet.ui.components.InfoBanner
import com.syteren.wallet.ui.components.PrimaryPill
import com.syteren.wallet.ui.components.ScreenHeader

/** One live session: its status, go live or end, the add-item form and the items. */
@Composable
fun LiveSessionScreen(
    sessionId: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: LiveSessionViewModel = viewModel(),
) {
    // The view model does not load by itself; addItem and setStatus use the id given here.
    LaunchedEffect(sessionId) { viewModel.load(sessionId) }
    // The State holder is kept as it is, not delegated, so that it can be handed to AddItemForm.
    val state = viewModel.state.collectAsStateWithLifecycle()
    val code = remember { mutableStateOf("") }
    val price = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val s = state.value
    val session = s.session
    // The status is lowercased first, so "LIVE" or "Live" also counts as live. A null session or
    // status gives false.
    val live = session?.status?.lowercase() == "live"

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            ScreenHeader(
                title = session?.title ?: "Live session",
                subtitle = session?.let { "${it.status} · ${it.captureSource} · ${s.items.size} items" } ?: "",
                onBack = onBack,
            )
        }
        // The error banner also shows after a session has loaded, above the button.
        s.error?.let { item { InfoBanner(it, isError = true) } }
        // The spinner shows only before the first session arrives. Later loads keep the content
        // visible.
        if (s.loading && session == null) item { CircularProgressIndicator(modifier = Modifier.padding(24.dp)) }
        // The status button exists only once a session is loaded. The status it sends is the
        // opposite of the current one.
        if (session != null) item {
            // While busy, a tap does nothing, so one press cannot send the status twice.
            PrimaryPill(
                text = if (live) "End session" else "Go live",
                onClick = { if (!s.busy) viewModel.setStatus(if (live) "ended" else "live") },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
            )
        }
        // The form is present even before the session loads.
        item { AddItemForm(state, viewModel, code, price, name) }
        // Item ids are the keys, so they must be unique within the session.
        items(s.items, key = { it.id }) { i ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(16.dp),
            ) {
                // weight(1f) gives the name and code all the free width, which pushes the price to
                // the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        i.name,
                        color = MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        i.code,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The price is formatted by CurrencyFormatter.
                Text(CurrencyFormatter.format(i.price), color = MaterialTheme.colorScheme.onBackground)
            }
        }
    }
}
