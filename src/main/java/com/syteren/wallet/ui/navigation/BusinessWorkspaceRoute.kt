/*
 * Registers the business workspace destination on a navigation graph and maps each of its screen's
 * callbacks to either popping the back stack or navigating to a fixed route on the shared
 * controller.
 */
package com.syteren.wallet.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

import com.syteren.wallet.ui.screens.profile.BusinessWorkspaceScreen

fun NavGraphBuilder.businessWorkspaceRoute(navController: NavHostController) {
    composable(Screen.Core("business_workspace").route) {
        // The id callbacks put the id straight into the path, so a customer id of 42 navigates to
        // customer_detail/42, and a matching route pattern has to be registered in the graph or
        // navigate throws.
        BusinessWorkspaceScreen(
            onBack = { navController.popBackStack() },
            onOpenBusinessAction = { navController.navigate("business_actions") },
            onOpenSecurityProject = { navController.navigate("security_projects") },
            onOpenCustomer = { customerId ->
                navController.navigate("customer_detail/$customerId")
            },
            onOpenInvoice = { invoiceId ->
                navController.navigate("invoice_detail/$invoiceId")
            },
            onOpenRefund = { refundId ->
                navController.navigate("refund_detail/$refundId")
            }
        )
    }
}
