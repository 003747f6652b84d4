/*
 * Makes a credit with a description through sim and checks the activity ledger. The row must show
 * with its signed amount, be hidden by the Money out filter and come back under Money in. Tapping
 * it must hand the payment's id to onOpenPaymentDetail.
 */
package com.syteren.wallet.ui.screens.activity

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syteren.wallet.signIn
import com.syteren.wallet.sim
import com.syteren.wallet.ui.theme.NexusTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.SyteRenTestRunner

@RunWith(SyteRenTestRunner::class)
class ActivityScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun listsTheLedgerFiltersItAndHandsATappedPaymentOn() {
        signIn()
        val paid = sim("credit", """{"email":"owner@kape.test","amount":321.5,"environment":"live","description":"Order 4411 paid"}""")
        // Takes the first "id" string field of the sim reply. \w+ stops at the closing quote.
        val id = Regex("\"id\":\"(\\w+)\"").find(paid)!!.groupValues[1]
        var opened: String? = null
        rule.setContent { NexusTheme { ActivityScreen(onOpenPaymentDetail = { opened = it }) } }
        // The ledger loads asynchronously, so the test waits for the row before checking its
        // amount.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Order 4411 paid").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("+ ₱321.50").assertExists()

        // hasClickAction picks the filter chip over any plain text that reads the same.
        rule.onNode(hasText("Money out") and hasClickAction()).performClick()
        rule.onNodeWithText("Order 4411 paid").assertDoesNotExist()
        rule.onNode(hasText("Money in") and hasClickAction()).performClick()
        rule.onNodeWithText("Order 4411 paid").performClick()
        assertEquals(id, opened)
    }
}
