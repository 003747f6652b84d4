/*
 * Shows the account's risk score, its API projects and its signed-in device sessions from
 * SecurityProjectsViewModel, and lets the user create a project from a typed slug. The only state
 * kept here is the slug text. Creating, refreshing and every per-session action go through the
 * view model, whose state drives the banners, the risk card, the project cards and the session
 * rows. Each session row gets its index into state.value.sessions along with the same State object
 * and view model.
 */
package com.syteren.wallet.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syteren.wallet.ui.components.InfoBanner
import com.syteren.wallet.ui.components.NexusTextField
import com.syteren.wallet.ui.components.PrimaryPill
import com.syteren.wallet.ui.components.ScreenHeader

/**
 * Risk, projects and device sessions. A new project's secret key shows until the next reload,
 * which builds a fresh state without it, so it is shown once.
 */
@Composable
fun SecurityProjectsScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: SecurityProjectsViewModel = viewModel(),
) {
    // Kept as the State object, which SecuritySessionItem reads.
    val state = viewModel.state.collectAsStateWithLifecycle()
    // The slug is not cleared after Create project, so the typed text stays in the field.
    var slug by remember { mutableStateOf("") }
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            ScreenHeader(
                title = "Security & projects",
                subtitle = "Account risk, signed-in devices and API projects.",
                onBack = onBack,
            )
        }
        item {
            OutlinedButton(onClick = { viewModel.refresh() }, modifier = Modifier.fillMaxWidth()) { Text("Refresh") }
        }
        // The error and the spinner sit above the content instead of replacing it, so risk,
        // projects and sessions already in state stay listed while a refresh runs.
        state.value.error?.let { item { InfoBanner(it, isError = true) } }
        if (state.value.loading) {
            item {
                CircularProgressIndicator(
                    modifier = Modifier.padding(12.dp),
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
        state.value.risk?.let { risk ->
            item {
                // An empty alert list is replaced by the single line "No alerts.", so the risk
                // card always has at least one line under its score and level.
                SecurityCard("Risk score ${risk.score} · ${risk.level}", risk.alerts.ifEmpty { listOf("No alerts.") })
            }
        }
        item { SecurityTitle("Projects") }
        item {
            NexusTextField(
                value = slug,
                onValueChange = { slug = it },
                label = "Project slug",
                placeholder = "my-shop",
            )
        }
        item {
            // The slug is not checked on this screen; it goes to createProject as typed, even when
            // blank.
            PrimaryPill(
                text = "Create project",
                onClick = { viewModel.createProject(slug) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        state.value.createdSecret?.let {
            item { InfoBanner("Secret key: $it\nCopy it now; it is not shown again.") }
        }
        // Keyed by project id, so cards keep their identity when the list changes. A missing slug
        // falls back to the id, and the line reads like "environment · enabled · ••••1234", with
        // the masked part left off when secretLast4 is null.
        items(state.value.projects, key = { it.id }) { project ->
            SecurityCard(
                project.slug ?: project.id,
                listOf(
                    "${project.environment} · " +
                        (if (project.enabled) "enabled" else "disabled") +
                        (project.secretLast4?.let { " · ••••$it" } ?: ""),
                ),
            )
        }
        item { SecurityTitle("Signed-in devices") }
        // Sessions are addressed by index, and the count comes from the state value read during
        // this composition.
        items(state.value.sessions.size) { SecuritySessionItem(state, viewModel, it) }
    }
}

@Composable
private fun SecurityTitle(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
}

/**
 * A headline with each string of lines as its own smaller line beneath it.
 */
@Composable
private fun SecurityCard(headline: String, lines: List<String>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(14.dp),
    ) {
        Text(headline, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.bodyLarge)
        lines.forEach {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
