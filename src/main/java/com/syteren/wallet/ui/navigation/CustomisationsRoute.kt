/*
 * Shows CustomisationsScreen as a navigation destination whose back action pops the host's back
 * stack.
 */
package com.syteren.wallet.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.syteren.wallet.ui.screens.customisations.CustomisationsScreen

class CustomisationsRoute(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(
        backStackEntry: NavBackStackEntry
    ) {
        // Because popBackStack removes only the top entry, back lands on whatever screen opened
        // this one.
        CustomisationsScreen(
            onNavigateBack = { navController.popBackStack() }
        )
    }
}
