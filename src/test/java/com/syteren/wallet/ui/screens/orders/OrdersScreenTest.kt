/*
 * Checks that turning the Delivery switch is saved. After the click the test polls the repository
 * until the backend's order settings hold the new value. It then swaps in a fresh OrdersViewModel
 * and checks that the switch shows the saved state.
 */
package com.syteren.wallet.ui.screens.orders

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.signIn
import com.syteren.wallet.ui.theme.NexusTheme
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.SyteRenTestRunner

@RunWith(SyteRenTestRunner::class)
class OrdersScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun deliverySwitchedOnStaysOnAfterAReload() {
        signIn()
        // Held in Compose state, so assigning a new view model below recomposes the same content
        // with it and reloads without a second setContent call.
        var vm by mutableStateOf(OrdersViewModel())
        rule.setContent { NexusTheme { OrdersScreen(onNavigateBack = {}, onNavigateToPosTransactions = {}, viewModel = vm) } }
        // Calling waitForIdle inside the condition lets pending main-thread work finish before the
        // loading flag is read.
        rule.waitUntil(10_000) { rule.waitForIdle(); !vm.loading.value }
        // The expected value is the opposite of what loaded, so the test holds whichever state the
        // backend started in.
        val on = !vm.settings.value.delivery
        rule.onNodeWithText("Delivery").performClick()
        // Reload only once the backend holds the change.
        rule.waitUntil(10_000) {
            (runBlocking { ServiceLocator.walletRepository.orderSettings(ServiceLocator.environment.value) } as Outcome.Ok).data.delivery == on
        }
        // The new view model must load the settings itself, so the switch state can only come from
        // the backend.
        vm = OrdersViewModel()
        rule.waitUntil(10_000) { rule.waitForIdle(); !vm.loading.value }
        rule.onNodeWithText("Delivery").assert(if (on) isOn() else isOff())
    }
}
