package com.syteren.wallet.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.syteren.wallet.ui.screens.profile.AdminActionsScreen

/**
 * Other screens reach this destination only through the exact "admin_actions" string, so renaming
 * it breaks them.
 */
fun NavGraphBuilder.nexusAppAdminActionsRoute(navController: NavHostController) { composable("admin_actions") { entry -> AdminActionsScreen(onBack = { navController.popBackStack() }) } }
