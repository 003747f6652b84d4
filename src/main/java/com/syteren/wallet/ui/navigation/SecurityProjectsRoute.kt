/*
 * Registers the "security_projects" destination, whose screen's only navigation is popping back to
 * the previous entry.
 */
package com.syteren.wallet.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.syteren.wallet.ui.screens.profile.SecurityProjectsScreen

fun NavGraphBuilder.securityProjectsRoute(navController: NavHostController) {
    // Callers reach this screen only by navigating with this exact string.
    composable("security_projects") {
        SecurityProjectsScreen(onBack = { navController.popBackStack() })
    }
}
