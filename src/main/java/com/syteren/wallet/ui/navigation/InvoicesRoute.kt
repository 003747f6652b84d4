package com.syteren.wallet.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.syteren.wallet.ui.screens.invoices.InvoicesScreen

class InvoicesRoute(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(
        backStackEntry: NavBackStackEntry
    ) {
        // popBackStack returns a Boolean; the () -> Unit callback drops it, so a pop that removes
        // nothing goes unnoticed.
        InvoicesScreen(
            onNavigateBack = { navController.popBackStack() }
        )
    }
}
