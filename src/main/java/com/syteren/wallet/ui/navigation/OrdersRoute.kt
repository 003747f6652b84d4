/*
 * Shows OrdersScreen as a destination where back pops the host's stack and another action pushes
 * pos_transactions.
 */
package com.syteren.wallet.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.syteren.wallet.ui.screens.orders.OrdersScreen

class OrdersRoute(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(
        backStackEntry: NavBackStackEntry
    ) {
        // Pushing keeps this entry below pos_transactions, so backing out of that screen returns
        // here.
        OrdersScreen(
            onNavigateBack = { navController.popBackStack() },
            onNavigateToPosTransactions = { navController.navigate("pos_transactions") }
        )
    }
}
