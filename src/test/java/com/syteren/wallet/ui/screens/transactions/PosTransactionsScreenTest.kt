/*
 * Checks that the POS transactions screen's 7-day range shows a total collected and sale count
 * that include two sales made by the test. It reads the 7d figures from the repository first, then
 * charges and pays two one-line carts. The expected values are therefore the earlier figures plus
 * this test's sales, whatever other tests have sold.
 */
package com.syteren.wallet.ui.screens.transactions

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.core.CurrencyFormatter
import com.syteren.wallet.data.model.PosCartLine
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.signIn
import com.syteren.wallet.sim
import com.syteren.wallet.ui.theme.NexusTheme
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.SyteRenTestRunner

@RunWith(SyteRenTestRunner::class)
class PosTransactionsScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun chosenRangeShowsItsTotalAndCount() {
        signIn()
        val repo = ServiceLocator.walletRepository
        val before = runBlocking { (repo.posSales("7d") as Outcome.Ok).data }
        // Two Lattes at 60.0 and one Cookie at 35.5 add 155.5, the amount added to the total
        // below.
        listOf(PosCartLine("l1", null, "Latte", 2, 60.0), PosCartLine("l2", null, "Cookie", 1, 35.5)).forEach { line ->
            val charge = runBlocking { repo.posCharge(listOf(line), "qrph", null, null, null, null, ServiceLocator.environment.value) }
            sim("payments/${(charge as Outcome.Ok).data.paymentId}/pay")
        }

        rule.setContent { NexusTheme { PosTransactionsScreen(onBack = {}) } }
        // The REVENUE heading shows that the screen has loaded before the range is changed.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("REVENUE").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("7 days").performClick()
        val total = CurrencyFormatter.format(before.totalCollected + 155.5, false)
        // The "Last 7 days" label confirms the range switch before the figures are checked.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Last 7 days").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(total).assertExists()
        rule.onNodeWithText((before.count + 2).toString()).assertExists()
    }
}
