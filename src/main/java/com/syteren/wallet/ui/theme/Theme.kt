/*
 * Builds the app's Material3 dark colour scheme from colour resources and wraps the content in it.
 */
package com.syteren.wallet.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import com.syteren.wallet.R

/** The app's dark Material3 theme, from the window theme's R.color.nexus_* colours. */
@Composable
fun NexusTheme(content: @Composable () -> Unit) {
    val background = colorResource(R.color.nexus_background)
    val surface = colorResource(R.color.nexus_surface)
    // surfaceVariant is set to surface, so components drawn on surfaceVariant match ordinary
    // surfaces. Slots not given here keep darkColorScheme's defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = colorResource(R.color.nexus_accent),
            onPrimary = Color.White,
            background = background,
            surface = surface,
            surfaceVariant = surface,
        ),
        content = content,
    )
}
