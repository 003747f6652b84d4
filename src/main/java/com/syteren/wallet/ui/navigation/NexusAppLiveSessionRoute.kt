package com.syteren.wallet.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.syteren.wallet.ui.screens.live.LiveSessionScreen

/**
 * A missing sessionId argument becomes an empty string, so the screen never receives null.
 */
fun NavGraphBuilder.nexusAppLiveSessionRoute(navController: NavHostController) { composable("live_session/{sessionId}") { entry -> val sessionId = entry.arguments?.getString("sessionId") ?: ""; LiveSessionScreen(sessionId = sessionId, onBack = { navController.popBackStack() }) } }
