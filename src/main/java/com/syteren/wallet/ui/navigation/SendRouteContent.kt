/*
 * Shows the send screen for one destination, seeding its recipient and note from the back stack
 * entry's arguments and mapping its callbacks onto the held controller, where a transfer id
 * becomes a URI-encoded detail route.
 */
package com.syteren.wallet.ui.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.syteren.wallet.ui.screens.send.SendScreen

class SendRouteContent(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // onDone acts just like onBack: both pop only the top entry, so a finished send returns to
        // whichever screen opened it.
        SendScreen(
            onBack = remember(navController) { { navController.popBackStack(); Unit } },
            onDone = remember(navController) { { navController.popBackStack(); Unit } },
            onOpenTransferDetail = remember(navController) {
                { transferId: String -> navController.navigate("transfer_detail/${Uri.encode(transferId)}") }
            },
            initialRecipient = entry.arguments?.getString("recipient").orEmpty(),
            initialNote = entry.arguments?.getString("note").orEmpty(),
        )
    }
}
