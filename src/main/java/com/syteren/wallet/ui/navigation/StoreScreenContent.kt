package com.syteren.wallet.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.syteren.wallet.ui.screens.store.StoreScreen

/**
 * Turns each store screen callback into a call on the shared nav controller.
 */
internal class StoreScreenContent(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry
    ) {
        // Each route must match one registered on this controller's graph, or navigate throws.
        val onOpenCheckoutStudio: () -> Unit = {
            navController.navigate("checkout_studio")
        }
        val onOpenCatalogCheckout: () -> Unit = {
            navController.navigate("catalog_checkout")
        }
        val onOpenCatalogManager: () -> Unit = {
            navController.navigate("catalog_manager")
        }
        // The Boolean that popBackStack returns is discarded.
        val onBack: () -> Unit = {
            navController.popBackStack()
        }
        StoreScreen(
            onOpenCheckoutStudio = onOpenCheckoutStudio,
            onOpenCatalogCheckout = onOpenCatalogCheckout,
            onOpenCatalogManager = onOpenCatalogManager,
            onBack = onBack
        )
    }
}
