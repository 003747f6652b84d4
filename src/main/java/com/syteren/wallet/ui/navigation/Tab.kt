/*
 * Lists the top-level tabs, each pairing a route string with a display label and a rounded
 * Material icon. Tab routes carry no arguments, unlike the templated routes in Routes.
 */
package com.syteren.wallet.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.AddCircle
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val route: String, val label: String, val icon: ImageVector) {
    /**
     * The label need not match the route: this tab's route is "overview" but it shows "Dashboard".
     */
    OVERVIEW("overview", "Dashboard", Icons.Rounded.AccountBalanceWallet),
    TRANSACTIONS("transactions", "Activity", Icons.Rounded.History),
    COLLECT("collect", "Collect", Icons.Rounded.AddCircle),
    OPERATIONS("operations", "Operations", Icons.Rounded.SwapHoriz),
    BUSINESS("business", "Business", Icons.Rounded.Person),
}
