/*
 * Shows the payment detail screen for the reference carried in the back stack entry, and turns its
 * back, business and refund callbacks into pops or route navigations.
 */
package com.syteren.wallet.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.syteren.wallet.ui.screens.payments.PaymentDetailScreen

internal class PaymentDetailRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing arguments bundle or key gives an empty string rather than null, and back pops
        // one entry instead of navigating forward.
        PaymentDetailScreen(
            paymentReference = backStackEntry.arguments?.getString("paymentReference").orEmpty(),
            onBackClick = { navController.popBackStack() },
            onBusinessClick = { navController.navigate("business_actions") },
            onBusinessWorkspaceClick = { navController.navigate("business_workspace") },
            onRefundClick = { paymentReference -> navController.navigate("refund_detail/$paymentReference") },
        )
    }
}
