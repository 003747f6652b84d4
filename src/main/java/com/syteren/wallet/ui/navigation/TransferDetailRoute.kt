/*
 * Shows one transfer's detail screen for the transferId argument in the back stack entry, and maps
 * its callbacks to back navigation, business routes, a payment detail route and a prefilled send
 * route for repeating the transfer.
 */
package com.syteren.wallet.ui.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.syteren.wallet.ui.screens.operations.TransferDetailScreen

internal class TransferDetailRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Repeating passes recipient and note as encoded query parameters, so a note like a&b
        // arrives as a%26b and cannot start a second parameter.
        TransferDetailScreen(
            transferId = backStackEntry.arguments?.getString("transferId").orEmpty(),
            onBack = { navController.popBackStack() },
            onOpenBusinessActions = { navController.navigate("business_actions") },
            onOpenBusinessWorkspace = { navController.navigate("business_workspace") },
            onOpenPaymentDetail = { paymentReference ->
                navController.navigate("payment_detail/${Uri.encode(paymentReference)}")
            },
            onRepeatTransfer = { recipient, note ->
                navController.navigate("send?recipient=${Uri.encode(recipient)}&note=${Uri.encode(note)}")
            },
        )
    }
}
