package com.syteren.wallet.ui.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.syteren.wallet.ui.screens.addfunds.AddFundsScreen
import com.syteren.wallet.ui.screens.dashboard.DashboardScreen
import com.syteren.wallet.ui.screens.withdraw.WithdrawScreen

/** A destination's content, as NexusApp calls it: `xxxRoute(nav)(this, it)`. */
internal typealias RouteContent = @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit

/** The Overview tab. Preset values go into the send and withdraw routes' query arguments, encoded. */
internal fun overviewRoute(nav: NavHostController): RouteContent = { _, _ ->
    DashboardScreen(
        onSend = { nav.navigate(Routes.SEND_BASE) },
        onSendPreset = { recipient, note ->
            nav.navigate("send?recipient=${Uri.encode(recipient)}&note=${Uri.encode(note)}")
        },
        onWithdraw = { nav.navigate(Routes.WITHDRAW_BASE) },
        onWithdrawPreset = { method, accountNo, accountName, bankCode ->
            nav.navigate(
                "withdraw?method=${Uri.encode(method)}&accountNo=${Uri.encode(accountNo)}" +
                    "&accountName=${Uri.encode(accountName)}&bankCode=${Uri.encode(bankCode)}",
            )
        },
        onAddFunds = { nav.navigate(Routes.ADD_FUNDS) },
        onOpenCollect = { navigateToTab(nav, Tab.COLLECT) },
        onOpenActivity = { navigateToTab(nav, Tab.TRANSACTIONS) },
        onOpenOperations = { navigateToTab(nav, Tab.OPERATIONS) },
        onOpenBusiness = { navigateToTab(nav, Tab.BUSINESS) },
        onOpenBilling = { nav.navigate(Routes.BILLING) },
        onOpenStore = { nav.navigate(Routes.STORE) },
    )
}

/** Withdraw, prefilled from its optional route arguments. */
internal fun withdrawRoute(nav: NavHostController): RouteContent = { _, entry ->
    val args = entry.arguments
    WithdrawScreen(
        onBack = { nav.popBackStack() },
        onDone = { nav.popBackStack() },
        onOpenPayoutDetail = { nav.navigate("payout_detail/${Uri.encode(it)}") },
        initialMethod = args?.getString("method") ?: "GCASH",
        initialAccountNo = args?.getString("accountNo").orEmpty(),
        initialAccountName = args?.getString("accountName").orEmpty(),
        initialBankCode = args?.getString("bankCode").orEmpty(),
    )
}

/** Add funds (a top-up link). */
internal fun addFundsRoute(nav: NavHostController): RouteContent = { _, _ ->
    AddFundsScreen(onBack = { nav.popBackStack() })
}
