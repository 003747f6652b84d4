/*
 * Renders the live selling screen as one lazy list: a header, the capture-source toolbar, a form
 * to start a session, a divider, and then an error, a spinner, an empty note or one clickable row
 * per session. The view model's state is collected here and handed down to the private
 * composables. The only local state is the title being typed. Starting a session sends that title
 * to viewModel.create, tapping a row passes the session id to onOpenSession, and every resume
 * calls refresh.
 */
package com.syteren.wallet.ui.screens.live

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syteren.wallet.data.model.LiveSession
import com.syteren.wallet.ui.components.InfoBanner
import com.syteren.wallet.ui.components.NexusTextField
import com.syteren.wallet.ui.components.PrimaryPill
import com.syteren.wallet.ui.components.ScreenHeader
import com.syteren.wallet.ui.theme.incomingGreen

/**
 * Live selling sessions list; tapping a session opens it.
 */
@Composable
fun LiveSellingScreen(
    onBack: () -> Unit,
    onOpenSession: (String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: LiveSellingViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so a
    // screen in the background does not recompose.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Coming back to the screen (after a send, a payout, a sale…) reloads what it shows.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refresh() }
    val context = LocalContext.current

    // The title lives in remember rather than in the view model, so it survives recomposition but
    // not a configuration change, and nothing here clears it after a session is created.
    var title by remember { mutableStateOf("") }

    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { LiveSellingHeader(onBack) }
        item { LiveSellingToolbar(state, context) }

        // The form holds no state of its own; the lambda writes each edit back into title.
        item { LiveSellingForm(state, viewModel, title) { title = it } }

        item { LiveSellingDivider() }

        when {
            state.error != null -> item { LiveSellingError(state) }
            state.loading && state.sessions.isEmpty() -> item { LiveSellingLoading() }
            state.sessions.isEmpty() -> item { LiveSellingEmpty() }
            else -> items(state.sessions, key = { it.id }) { s ->
                SessionRow(s) { onOpenSession(s.id) }
            }
        }
    }
}

@Composable
private fun SessionRow(s: LiveSession, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the leftover width, which pins the status label to
        // the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = s.title,
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = "${s.itemCount} items · ${s.captureSource}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The match ignores case, so "LIVE" and "Live" both turn green, while any other status
        // uses the primary color.
        val live = s.status.lowercase() == "live"
        Text(
            text = s.status.replaceFirstChar { c -> c.uppercase() },
            color = if (live) incomingGreen else MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
        )
    }
}

@Composable
private fun LiveSellingHeader(onBack: () -> Unit) {
    ScreenHeader(
        title = "Live selling",
        subtitle = "Start a session, take orders by item code and track each one live.",
        onBack = onBack,
    )
}

/**
 * Where sessions capture orders from: the connected Facebook page, a link to connect one, or
 * manual entry.
 */
@Composable
private fun LiveSellingToolbar(state: LiveUiState, context: Context) {
    val fb = state.fb
    // A connected page wins over a login link, and a null fb falls through to manual capture.
    when {
        // A connected page with no name reads "Connected to your page".
        fb?.connected == true -> Text("Connected to ${fb.pageName ?: "your page"}", color = incomingGreen)
        fb?.loginUrl != null -> TextButton(
            onClick = {
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fb.loginUrl))) }
            },
        ) { Text("Connect Facebook page") }
        else -> Text("Manual capture", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun LiveSellingForm(
    state: LiveUiState,
    viewModel: LiveSellingViewModel,
    title: String,
    onTitleChange: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        NexusTextField(
            value = title,
            onValueChange = onTitleChange,
            label = "Session title",
            placeholder = "Friday night drop",
        )
        PrimaryPill(
            text = if (state.busy) "Creating…" else "Start session",
            onClick = { if (!state.busy) viewModel.create(title) },
            modifier = Modifier.fillMaxWidth(),
        )
        // actionError reports a failed create under the form, apart from the list-level error
        // below.
        state.actionError?.let { InfoBanner(it, isError = true) }
    }
}

@Composable
private fun LiveSellingDivider() {
    HorizontalDivider(color = MaterialTheme.colorScheme.outline)
}

@Composable
private fun LiveSellingError(state: LiveUiState) {
    // This is reached only when error is non-null, so orEmpty just satisfies the String parameter.
    InfoBanner(state.error.orEmpty(), isError = true)
}

@Composable
private fun LiveSellingLoading() {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(24.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        CircularProgressIndicator()
    }
}

@Composable
private fun LiveSellingEmpty() {
    Text(
        "No live sessions yet",
        modifier = Modifier.padding(24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
