/*
 * Shows one customer's detail screen, taking its id from the entry's arguments and routing its
 * actions through the nav controller.
 */
package com.syteren.wallet.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.syteren.wallet.ui.screens.profile.CustomerDetailScreen

internal class CustomerDetailRoute internal constructor(private val navController: NavHostController) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // An absent customerId argument yields an empty id rather than null; the invoices action
        // pushes business_actions on top of this entry.
        CustomerDetailScreen(
            customerId = entry.arguments?.getString("customerId") ?: "",
            onBack = { navController.popBackStack() },
            onNavigateToInvoices = { navController.navigate("business_actions") },
        )
    }
}
