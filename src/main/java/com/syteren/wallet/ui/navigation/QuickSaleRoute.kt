/*
 * Registers the quick sale destination with a single back action.
 */
package com.syteren.wallet.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

import com.syteren.wallet.ui.screens.collect.QuickSaleScreen

fun NavGraphBuilder.quickSaleRoute(navController: NavHostController) {
    // This route string matches the quick_sale literal the collect screen navigates to.
    composable(Screen.Core("quick_sale").route) {
        QuickSaleScreen(onBack = { navController.popBackStack() })
    }
}
