/*
 * Adds the collect destination to the navigation graph and gives each action on its screen a fixed
 * route string to navigate to.
 */
package com.syteren.wallet.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

import com.syteren.wallet.ui.screens.collect.CollectScreen

fun NavGraphBuilder.collectRoute(navController: NavHostController) {
    // Unlike the other routes in these files, this one takes its route from Screen.Collect instead
    // of building a Screen.Core from a literal.
    composable(Screen.Collect.route) {
        // Every callback only pushes a destination and none pops, so the collect screen stays on
        // the back stack beneath whatever it opens.
        CollectScreen(
            onAddFunds = { navController.navigate("addfunds") },
            onBillPayments = { navController.navigate("billing") },
            onBrowseTemplates = { navController.navigate("store") },
            onQuickSale = { navController.navigate("quick_sale") },
            onCatalogCheckout = { navController.navigate("catalog_checkout") },
            onInvoices = { navController.navigate("invoices") },
            onCustomers = { navController.navigate("customers") },
            onPos = { navController.navigate("pos") },
            onCustomisations = { navController.navigate("customisations") },
            onLiveSelling = { navController.navigate("live_selling") },
            onStoreBuilder = { navController.navigate("store_builder") },
            onPosTransactions = { navController.navigate("pos_transactions") },
            onOrders = { navController.navigate("orders") }
        )
    }
}
