/*
 * Registers a destination matching "live_session/{sessionId}" and passes the path segment after
 * "live_session/" to the screen as its session id.
 */
package com.syteren.wallet.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.syteren.wallet.ui.screens.live.LiveSessionScreen

fun NavGraphBuilder.liveSessionRoute(navController: NavHostController) {
    composable("live_session/{sessionId}") { entry ->
        LiveSessionScreen(
            sessionId = entry.arguments?.getString("sessionId") ?: "",
            onBack = { navController.popBackStack() }
        )
    }
}
