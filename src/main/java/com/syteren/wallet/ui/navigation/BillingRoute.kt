/*
 * Registers the "billing" destination, whose screen forwards its three callbacks to the shared
 * NavHostController: two push new routes by string and one pops back.
 */
package com.syteren.wallet.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.syteren.wallet.ui.screens.billing.BillingScreen

fun NavGraphBuilder.billingRoute(navController: NavHostController) {
    composable("billing") {
        BillingScreen(
            onNavigateToBusiness = { navController.navigate("business_actions") },
            onNavigateToSubscriptions = { navController.navigate("recurring_plans") },
            onBack = { navController.popBackStack() }
        )
    }
}
