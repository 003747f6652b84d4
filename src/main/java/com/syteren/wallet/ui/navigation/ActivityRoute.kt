/*
 * Wraps ActivityScreen as a navigation destination whose one callback pushes
 * payment_detail/<encoded id> onto the host's back stack.
 */
package com.syteren.wallet.ui.navigation

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.syteren.wallet.ui.screens.activity.ActivityScreen

/**
 * The controller is kept so the callback, which runs later on a tap, navigates the host that shows
 * this screen.
 */
class ActivityRoute(private val navController: NavHostController) {
    /**
     * For example, Uri.encode turns the id a/b into a%2Fb, so the route payment_detail/a%2Fb keeps
     * it as one segment.
     */
    @Composable
    fun AnimatedContentScope.Content(
        backStackEntry: NavBackStackEntry
    ) {
        // The payment id is URI-encoded so it fits as a single route segment
        ActivityScreen(
            onOpenPaymentDetail = { paymentId ->
                navController.navigate("payment_detail/" + Uri.encode(paymentId))
            }
        )
    }
}
