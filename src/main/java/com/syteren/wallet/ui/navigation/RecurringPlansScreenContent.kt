/*
 * Binds the recurring plans screen into navigation, turning its back and admin callbacks into
 * calls on the held controller whenever the host invokes this destination.
 */
package com.syteren.wallet.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.syteren.wallet.ui.screens.billing.RecurringPlansScreen

internal class RecurringPlansScreenContent(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        RecurringPlansScreen(
            onBack = { navController.popBackStack() },
            onAdminActions = { navController.navigate("business_actions") }
        )
    }
}
