package com.syteren.wallet.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.syteren.wallet.ui.screens.profile.InvoiceDetailScreen

internal class InvoiceDetailRoute internal constructor(private val navController: NavHostController) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing invoiceId becomes an empty string. onOpenBusinessActions pushes business_actions
        // above this screen, so Back from there returns here.
        InvoiceDetailScreen(
            invoiceId = entry.arguments?.getString("invoiceId") ?: "",
            onBack = { navController.popBackStack() },
            onOpenBusinessActions = { navController.navigate("business_actions") },
        )
    }
}
