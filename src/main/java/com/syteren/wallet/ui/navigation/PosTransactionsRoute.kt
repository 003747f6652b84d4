/*
 * Shows PosTransactionsScreen as a destination whose onBack action pops the host's back stack.
 */
package com.syteren.wallet.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.syteren.wallet.ui.screens.transactions.PosTransactionsScreen

class PosTransactionsRoute(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(
        backStackEntry: NavBackStackEntry
    ) {
        // The pop removes only this entry and returns to whichever screen pushed pos_transactions.
        PosTransactionsScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
