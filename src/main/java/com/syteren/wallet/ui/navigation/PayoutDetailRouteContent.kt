package com.syteren.wallet.ui.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.syteren.wallet.ui.screens.operations.PayoutDetailScreen

class PayoutDetailRouteContent(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing "payoutId" argument becomes an empty string, so the screen never receives
        // null. Each callback is remembered per navController, so recomposition reuses the same
        // instances. The trailing Unit discards popBackStack's Boolean result. Ids are URI-encoded
        // so characters like "/" stay inside one path segment.
        PayoutDetailScreen(
            payoutId = entry.arguments?.getString("payoutId").orEmpty(),
            onBack = remember(navController) { { navController.popBackStack(); Unit } },
            onOpenBusinessActions = remember(navController) { { navController.navigate("business_actions") } },
            onOpenBusinessWorkspace = remember(navController) { { navController.navigate("business_workspace") } },
            onOpenPaymentDetail = remember(navController) {
                { paymentId: String -> navController.navigate("payment_detail/${Uri.encode(paymentId)}") }
            },
        )
    }
}
