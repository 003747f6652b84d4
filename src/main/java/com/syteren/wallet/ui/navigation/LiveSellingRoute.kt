/*
 * Registers the "live_selling" destination, whose screen can either pop back or push a session
 * route built from a chosen id.
 */
package com.syteren.wallet.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.syteren.wallet.ui.screens.live.LiveSellingScreen

fun NavGraphBuilder.liveSellingRoute(navController: NavHostController) {
    composable("live_selling") {
        LiveSellingScreen(
            onBack = { navController.popBackStack() },
            onOpenSession = { id -> navController.navigate("live_session/$id") }
        )
    }
}
