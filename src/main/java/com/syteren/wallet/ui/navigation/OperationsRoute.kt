/*
 * Adapts the operations screen to navigation: each click callback becomes a route navigation, with
 * transfer and payout ids percent-encoded into detail paths and the transactions action handed to
 * the tab helper.
 */
package com.syteren.wallet.ui.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.syteren.wallet.ui.screens.operations.OperationsScreen

internal class OperationsRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Uri.encode keeps an id as one path segment, so an id like a/b is sent as a%2Fb instead
        // of splitting the route.
        OperationsScreen(
            onSendMoneyClicked = { navController.navigate("send") },
            onWithdrawClicked = { navController.navigate("withdraw") },
            onTransactionsClicked = { navigateToTab(navController, Tab.TRANSACTIONS) },
            onTransferClicked = { transferId ->
                navController.navigate("transfer_detail/${Uri.encode(transferId)}")
            },
            onPayoutClicked = { payoutId ->
                navController.navigate("payout_detail/${Uri.encode(payoutId)}")
            },
        )
    }
}
