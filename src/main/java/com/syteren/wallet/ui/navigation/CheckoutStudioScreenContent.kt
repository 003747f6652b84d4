/*
 * Wraps the checkout studio screen as a navigation destination that the host invokes like a
 * function, holding the controller it navigates with.
 */
package com.syteren.wallet.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.syteren.wallet.ui.screens.store.CheckoutStudioScreen

internal class CheckoutStudioScreenContent(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Back pops only the current entry, returning to the screen below it.
        CheckoutStudioScreen(onBack = { navController.popBackStack() })
    }
}
