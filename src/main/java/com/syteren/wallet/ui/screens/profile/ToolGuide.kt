/*
 * Groups a tool's icon, texts and action label, with no presets by default.
 */
package com.syteren.wallet.ui.screens.profile

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ToolGuide(
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
    val actionLabel: String,
    val presets: List<ToolPreset> = emptyList(),
)
