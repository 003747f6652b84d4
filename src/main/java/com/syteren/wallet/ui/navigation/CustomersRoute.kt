/*
 * Shows CustomersScreen as a navigation destination and maps its back action to popping the host's
 * back stack.
 */
package com.syteren.wallet.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.syteren.wallet.ui.screens.customers.CustomersScreen

class CustomersRoute(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(
        backStackEntry: NavBackStackEntry
    ) {
        // Back returns to whichever entry lies below this one on the stack.
        CustomersScreen(
            onNavigateBack = { navController.popBackStack() }
        )
    }
}
