/*
 * Renders the business profile screen for one destination, turning its four open actions into
 * navigate calls on the held controller, each pushing a fixed route.
 */
package com.syteren.wallet.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.syteren.wallet.ui.screens.profile.BusinessScreen

class BusinessRouteContent(
    private val navController: NavHostController,
) {

    /**
     * As a composable operator, invoke lets an instance be called like a function with the
     * (AnimatedContentScope, NavBackStackEntry) pair a destination supplies.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        BusinessScreen(
            onOpenWorkspace = remember(navController) { { navController.navigate("business_workspace") } },
            onOpenSecurity = remember(navController) { { navController.navigate("security_projects") } },
            onOpenBilling = remember(navController) { { navController.navigate("billing") } },
            onOpenStore = remember(navController) { { navController.navigate("store") } },
        )
    }
}
