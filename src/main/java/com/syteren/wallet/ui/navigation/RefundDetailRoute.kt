/*
 * Shows one refund's detail screen, taking its id from the entry's arguments and sending back,
 * business-action and payment navigation through the nav controller.
 */
package com.syteren.wallet.ui.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.syteren.wallet.ui.screens.profile.RefundDetailScreen

internal class RefundDetailRoute internal constructor(private val navController: NavHostController) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The payment id is URI-encoded so a slash or space stays inside one route segment, e.g.
        // "a/b" becomes "a%2Fb".
        RefundDetailScreen(
            refundId = entry.arguments?.getString("refundId") ?: "",
            onBack = { navController.popBackStack() },
            onOpenBusinessActions = { navController.navigate("business_actions") },
            onNavigateToPaymentDetail = { navController.navigate("payment_detail/${Uri.encode(it)}") },
        )
    }
}
