/*
 * Registers the "store_builder" destination, whose screen gets only a back callback that pops the
 * shared back stack.
 */
package com.syteren.wallet.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.syteren.wallet.ui.screens.storebuilder.StoreBuilderScreen

fun NavGraphBuilder.storeBuilderRoute(navController: NavHostController) {
    // Navigating with any other string will not reach this screen.
    composable("store_builder") {
        StoreBuilderScreen(onBack = { navController.popBackStack() })
    }
}
