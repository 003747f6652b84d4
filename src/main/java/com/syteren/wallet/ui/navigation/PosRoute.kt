/*
 * Shows PosScreen as a destination where back pops the host's stack and another action pushes
 * catalog_manager.
 */
package com.syteren.wallet.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.syteren.wallet.ui.screens.pos.PosScreen

class PosRoute(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(
        backStackEntry: NavBackStackEntry
    ) {
        // The catalog is pushed above this entry, so back from it returns here.
        PosScreen(
            onNavigateBack = { navController.popBackStack() },
            onNavigateToCatalog = { navController.navigate("catalog_manager") }
        )
    }
}
