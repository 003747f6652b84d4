/*
 * Checks that the dashboard shows the business name and the live balance as CurrencyFormatter
 * prints it. After the toggle is flipped, it must switch to sandbox mode and show the test
 * balance.
 */
package com.syteren.wallet.ui.screens.dashboard

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import com.syteren.wallet.balance
import com.syteren.wallet.core.CurrencyFormatter
import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.signIn
import com.syteren.wallet.ui.theme.NexusTheme
import com.syteren.wallet.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.SyteRenTestRunner

@RunWith(SyteRenTestRunner::class)
class DashboardScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun showsTheBusinessAndBalanceAndReloadsOnTheEnvironmentSwitch() {
        signIn()
        // The lambdas are no-op navigation callbacks; the test only reads what the screen shows.
        rule.setContent {
            NexusTheme { DashboardScreen({}, { _, _ -> }, {}, { _, _, _, _ -> }, {}, {}, {}, {}, {}, {}, {}) }
        }
        rule.waitForText("Kape Corner")
        rule.waitForText(CurrencyFormatter.format(balance(AppEnvironment.LIVE)))
        rule.waitForText("Available balance in Live mode")

        // isToggleable assumes the environment switch is the only toggleable node on the screen.
        rule.onNode(isToggleable()).performClick()
        rule.waitForText("Available balance in Sandbox mode")
        // The expected figures come from balance for each environment, so the test holds whatever
        // those balances are.
        rule.waitForText(CurrencyFormatter.format(balance(AppEnvironment.TEST)))
    }
}
