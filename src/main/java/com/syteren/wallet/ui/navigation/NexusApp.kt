/*
 * Picks the app's top-level screen from the session's auth state and, once logged in, hosts every
 * in-app destination under one NavHost with a bottom tab bar. NexusApp collects SessionManager
 * state, calls bootstrap while that state is Unknown, and shows a splash until it changes, then
 * login or the main scaffold. On login it copies the user's dashboard environment into
 * ServiceLocator.environment, keyed by user id. MainScaffold owns the NavController, which
 * BottomBar and the tab helpers share to switch tabs with saved and restored back stacks.
 */
package com.syteren.wallet.ui.navigation

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.syteren.wallet.R
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.auth.SessionManager
import com.syteren.wallet.ui.screens.auth.LoginScreen

/**
 * Top-level router. Switches between splash / login / main scaffold based on
 * SessionManager state.
 */
@Composable
fun NexusApp() {
    val session = ServiceLocator.sessionManager
    // Recomposes NexusApp on every auth state change, and collects only while the lifecycle is at
    // least started.
    val authState by session.state.collectAsStateWithLifecycle()

    // Kick off bootstrap once
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it runs once per entry into composition; it reads the
        // current value rather than the collected one, so bootstrap is skipped if the state has
        // already moved past Unknown.
        if (session.state.value is SessionManager.AuthState.Unknown) session.bootstrap()
    }

    // Each state swaps the whole tree, so leaving LoggedIn removes MainScaffold and its remembered
    // NavController; a later login starts again at the Overview tab with an empty back stack.
    when (val s = authState) {
        is SessionManager.AuthState.Unknown -> SplashScreen()
        is SessionManager.AuthState.LoggedOut -> LoginScreen()
        is SessionManager.AuthState.LoggedIn -> {
            // When the session user changes, switch the environment to that
            // account's dashboard environment.
            LaunchedEffect(s.user.id) {
                // Keyed on the user id, so this reruns only when a different account logs in, not
                // when other fields of the same user change.
                ServiceLocator.environment.value = s.user.dashboardEnv
            }
            MainScaffold()
        }
    }
}

/**
 * Shown while the auth state is Unknown, until bootstrap or anything else moves it on.
 */
@Composable
private fun SplashScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(id = R.mipmap.syteren_logo),
                contentDescription = "SyteRen",
                modifier = Modifier.size(96.dp),
            )
            Spacer(Modifier.height(24.dp))
            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * Holds the NavController for every destination; BottomBar reads its back stack to mark the
 * selected tab.
 */
@Composable
private fun MainScaffold() {
    val nav = rememberNavController()
    Scaffold(
        // The Scaffold's inner padding is applied to the NavHost so screens are
        // laid out above the bottom bar.
        bottomBar = { BottomBar(nav) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        NavHost(
            navController = nav,
            startDestination = Tab.OVERVIEW.route,
            modifier = Modifier.padding(inner),
        ) {
            // Top-level tab screens.
            composable(Tab.OVERVIEW.route) { overviewRoute(nav)(this, it) }
            composable(Tab.TRANSACTIONS.route) { with(ActivityRoute(nav)) { Content(it) } }
            // Tab.COLLECT has no composable line here; collectRoute is called in the graph builder
            // in its place, as are the other bare calls below that take nav.
            collectRoute(nav)
            composable(Tab.OPERATIONS.route) { OperationsRoute(nav)(this, it) }
            composable(Tab.BUSINESS.route) { BusinessRouteContent(nav)(this, it) }

            // Optional `recipient` and `note` arguments for the send screen.
            composable(
                route = "send?recipient={recipient}&note={note}",
                arguments = listOf(
                    navArgument("recipient") { type = NavType.StringType; defaultValue = "" },
                    navArgument("note") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { SendRouteContent(nav)(this, it) }

            // Withdraw with optional method and account arguments.
            composable(
                route = "withdraw?method={method}&accountNo={accountNo}&accountName={accountName}&bankCode={bankCode}",
                arguments = listOf(
                    navArgument("method") { type = NavType.StringType; defaultValue = "GCASH" },
                    navArgument("accountNo") { type = NavType.StringType; defaultValue = "" },
                    navArgument("accountName") { type = NavType.StringType; defaultValue = "" },
                    navArgument("bankCode") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { withdrawRoute(nav)(this, it) }
            // No arguments, so only the exact route "addfunds" matches.
            composable("addfunds") { addFundsRoute(nav)(this, it) }

            // Sub-destinations
            composable("invoices") { with(InvoicesRoute(nav)) { Content(it) } }
            composable("customers") { with(CustomersRoute(nav)) { Content(it) } }
            composable("pos") { with(PosRoute(nav)) { Content(it) } }
            composable("customisations") { with(CustomisationsRoute(nav)) { Content(it) } }
            composable("pos_transactions") { with(PosTransactionsRoute(nav)) { Content(it) } }
            composable("orders") { with(OrdersRoute(nav)) { Content(it) } }
            liveSellingRoute(nav)
            liveSessionRoute(nav)
            storeBuilderRoute(nav)
            adminActionsRoute(nav)
            securityProjectsRoute(nav)
            billingRoute(nav)

            // These routes take no arguments and are matched by their exact names.
            composable("store") { StoreScreenContent(nav)(this, it) }

            composable("recurring_plans") { RecurringPlansScreenContent(nav)(this, it) }
            composable("checkout_studio") { CheckoutStudioScreenContent(nav)(this, it) }
            businessWorkspaceRoute(nav)
            quickSaleRoute(nav)

            // Called from the builder lambda, so each destination gets a fresh route object
            // whenever it is composed.
            composable("catalog_checkout") { CatalogCheckoutRoute(nav)(this, it) }
            composable("catalog_manager") { CatalogManagerRoute(nav)(this, it) }

            // Detail screens
            composable(
                route = "customer_detail/{customerId}",
                arguments = listOf(navArgument("customerId") { type = NavType.StringType }),
            ) { CustomerDetailRoute(nav)(this, it) }

            // Path arguments have no default, so "invoice_detail/42" gives invoiceId "42", while a
            // bare "invoice_detail" matches no destination.
            composable(
                route = "invoice_detail/{invoiceId}",
                arguments = listOf(navArgument("invoiceId") { type = NavType.StringType }),
            ) { InvoiceDetailRoute(nav)(this, it) }

            composable(
                route = "refund_detail/{refundId}",
                arguments = listOf(navArgument("refundId") { type = NavType.StringType }),
            ) { RefundDetailRoute(nav)(this, it) }

            // The reference is read from the path as a plain string; a value holding "/" or "?"
            // would need encoding to match.
            composable(
                route = "payment_detail/{paymentReference}",
                arguments = listOf(navArgument("paymentReference") { type = NavType.StringType }),
            ) { PaymentDetailRoute(nav)(this, it) }

            composable(
                route = "transfer_detail/{transferId}",
                arguments = listOf(navArgument("transferId") { type = NavType.StringType }),
            ) { TransferDetailRoute(nav)(this, it) }

            composable(
                route = "payout_detail/{payoutId}",
                arguments = listOf(navArgument("payoutId") { type = NavType.StringType }),
            ) { PayoutDetailRouteContent(nav)(this, it) }
        }
    }
}

/**
 * Tab.entries sets the order of items from left to right.
 */
@Composable
private fun BottomBar(nav: NavController) {
    val backStack by nav.currentBackStackEntryAsState()
    // This is the route pattern of the current entry, not the filled-in path, so on a screen like
    // "send?recipient={recipient}&note={note}" or "invoice_detail/{invoiceId}" no tab equals it
    // and none is selected.
    val current = backStack?.destination?.route
    NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
        Tab.entries.forEach { tab ->
            NavigationBarItem(
                selected = current == tab.route,
                onClick = { nav.navigateToTab(tab) },
                icon = {
                    Icon(
                        painter = when (tab) {
                            // Each when branch covers every Tab value, so a new Tab entry fails to
                            // compile until it gets an icon and a label here.
                            Tab.OVERVIEW -> painterResource(R.drawable.drawable_cat)
                            Tab.TRANSACTIONS -> painterResource(R.drawable.drawable_cat)
                            Tab.COLLECT -> painterResource(R.drawable.drawable_cat)
                            Tab.OPERATIONS -> painterResource(R.drawable.drawable_cat)
                            Tab.BUSINESS -> painterResource(R.drawable.drawable_cat)
                        },
                        contentDescription = null,
                    )
                },
                label = {
                    Text(
                        text = when (tab) {
                            Tab.OVERVIEW -> "Overview"
                            Tab.TRANSACTIONS -> "Transactions"
                            Tab.COLLECT -> "Collect"
                            // OPERATIONS is shown to users as "Pay Outs".
                            Tab.OPERATIONS -> "Pay Outs"
                            Tab.BUSINESS -> "Business"
                        },
                    )
                },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.onPrimary,
                    selectedTextColor = MaterialTheme.colorScheme.primary,
                    indicatorColor = MaterialTheme.colorScheme.primary,
                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            )
        }
    }
}

// Opens a tab from a destination's callback, as the bottom bar does. It needs a JVM name of its own
// because the extension below compiles to the same signature.
@JvmName("navigateToTabOf")
internal fun navigateToTab(navController: NavController, tab: Tab) = navController.navigateToTab(tab)

// Switches tabs, keeping one copy of each tab and restoring its saved state.
private fun NavController.navigateToTab(tab: Tab) {
    // Example: from Business go to invoices, then tap Transactions. The stack pops to Overview
    // with Business's stack saved; tapping Business again brings back invoices.
    navigate(tab.route) {
        // findStartDestination walks into nested graphs to the real start destination, here the
        // Overview tab, so the stack never grows past one tab plus its sub-screens.
        popUpTo(graph.findStartDestination().id) { saveState = true }
        // Tapping the tab already on top reuses that entry instead of pushing a second copy.
        launchSingleTop = true
        // Must pair with saveState above; without it a revisited tab would open at its root and
        // drop its earlier sub-screens.
        restoreState = true
    }
}
