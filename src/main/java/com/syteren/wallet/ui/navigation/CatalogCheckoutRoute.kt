/*
 * Shows the catalog checkout screen as a navigation destination whose back action pops it off the
 * stack.
 */
package com.syteren.wallet.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.syteren.wallet.ui.screens.collect.CatalogCheckoutScreen

internal class CatalogCheckoutRoute internal constructor(private val navController: NavHostController) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // popBackStack returns to the entry beneath this one.
        CatalogCheckoutScreen(onBack = { navController.popBackStack() })
    }
}
