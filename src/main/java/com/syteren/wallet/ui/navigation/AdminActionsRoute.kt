package com.syteren.wallet.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.syteren.wallet.ui.screens.profile.AdminActionsScreen

/**
 * Other screens reach this destination only through the exact "business_actions" string
 * (Routes.BUSINESS_ACTIONS), so renaming
 * it breaks them.
 */
fun NavGraphBuilder.adminActionsRoute(navController: NavHostController) {
    composable(Routes.BUSINESS_ACTIONS) {
        AdminActionsScreen(onBack = { navController.popBackStack() })
    }
}
