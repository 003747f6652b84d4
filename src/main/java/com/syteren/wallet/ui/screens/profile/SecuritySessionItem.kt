/*
 * Draws one entry of the security screen's session list as a rounded card, reading the session by
 * position from the shared state and handing revocation to the view model.
 */
package com.syteren.wallet.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.syteren.wallet.data.model.DeviceSession

// One device session row; sessions other than the current one can be revoked.
@Composable
internal fun LazyItemScope.SecuritySessionItem(
    state: State<SecurityProjectsState>,
    viewModel: SecurityProjectsViewModel,
    index: Int
) {
    // index must be a valid position in the current sessions list, or this lookup throws.
    val session: DeviceSession = state.value.sessions[index]
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surface).padding(14.dp),
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) gives the text column all leftover width, keeping the Revoke button at the
        // card's right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(if (session.current) "This device" else "Merchant session")
            // A null user agent shows the fallback text, and long agent strings are cut at two
            // lines.
            Text(session.userAgent ?: "Unknown device", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2)
            // With no IP the line is skipped, not left blank.
            session.ip?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
        }
        // The current session gets no button, so the device in use cannot revoke itself from this
        // row.
        if (!session.current) TextButton(onClick = { viewModel.revokeSession(session.id) }) { Text("Revoke") }
    }
}
