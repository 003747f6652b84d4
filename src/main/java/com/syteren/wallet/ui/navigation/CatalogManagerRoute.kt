/*
 * Shows the catalog manager screen as a navigation destination, called with the transition scope
 * and the back stack entry.
 */
package com.syteren.wallet.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.syteren.wallet.ui.screens.store.CatalogManagerScreen

internal class CatalogManagerRoute internal constructor(private val navController: NavHostController) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Back pops this entry, returning to the screen below it.
        CatalogManagerScreen(onBack = { navController.popBackStack() })
    }
}
