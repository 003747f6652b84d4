package com.syteren.wallet.ui.screens.dashboard

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.core.CurrencyFormatter
import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.signIn
import com.syteren.wallet.ui.theme.NexusTheme
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.SyteRenTestRunner

@RunWith(SyteRenTestRunner::class)
class DashboardScreenTest {
    @get:Rule val rule = createComposeRule()

    private fun balance(env: AppEnvironment) = CurrencyFormatter.format(
        runBlocking { (ServiceLocator.walletRepository.walletSnapshot(env) as Outcome.Ok).data.availablePhp },
    )

    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun showsTheBusinessAndBalanceAndReloadsOnTheEnvironmentSwitch() {
        signIn()
        rule.setContent {
            NexusTheme { DashboardScreen({}, { _, _ -> }, {}, { _, _, _, _ -> }, {}, {}, {}, {}, {}, {}, {}) }
        }
        waitFor("Kape Corner")
        waitFor(balance(AppEnvironment.LIVE))
        waitFor("Available balance in Live mode")

        rule.onNode(isToggleable()).performClick()
        waitFor("Available balance in Sandbox mode")
        waitFor(balance(AppEnvironment.TEST))
    }
}
