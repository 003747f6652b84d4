package com.syteren.wallet.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.syteren.wallet.ui.screens.transactions.PosTransactionsScreen

class PosTransactionsRoute(private val navController: NavHostController) {
    /**
     * This extension is named PosTransactionsRoute rather than Content, so callers inside an
     * AnimatedContentScope must invoke it by that name.
     */
    @Composable
    fun AnimatedContentScope.PosTransactionsRoute(
        backStackEntry: NavBackStackEntry
    ) {
        val onNavigateBack: () -> Unit = { navController.popBackStack() }
        PosTransactionsScreen(
            onBack = onNavigateBack
        )
    }
}
