/*
 * Hosts the store screen as a navigation destination, mapping its callbacks to controller calls:
 * three push fixed routes for checkout and catalog screens, while back pops the stack.
 */
package com.syteren.wallet.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.syteren.wallet.ui.screens.store.StoreScreen

internal class StoreScreenContent(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        StoreScreen(
            onOpenCheckoutStudio = { navController.navigate("checkout_studio") },
            onOpenCatalogCheckout = { navController.navigate("catalog_checkout") },
            onOpenCatalogManager = { navController.navigate("catalog_manager") },
            onBack = { navController.popBackStack() }
        )
    }
}
