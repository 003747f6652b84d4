/*
 * Creates a transfer and a payout through the repository and opens each detail screen by its id.
 * Each test checks the amount, the status sentence and the link to payment detail. The transfer
 * test also checks that Send again passes back the original transfer's recipient and note.
 */
package com.syteren.wallet.ui.screens.operations

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.model.PayoutMethod
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.signIn
import com.syteren.wallet.ui.theme.NexusTheme
import com.syteren.wallet.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.SyteRenTestRunner

@RunWith(SyteRenTestRunner::class)
class OperationDetailScreensTest {
    @get:Rule val rule = createComposeRule()
    /**
     * A getter, so each use reads the locator's current repository rather than one captured when
     * the test object was made.
     */
    private val repo get() = ServiceLocator.walletRepository

    @Test
    fun transferDetailShowsTheTransfersAmountAndStatus() {
        signIn()
        val transfer = runBlocking { repo.sendTransfer("m_nena", 12.34, "beans", AppEnvironment.LIVE) as Outcome.Ok }.data
        // Holds the (recipient, note) pair that Send again passed; it stays null if the callback
        // was never called.
        var repeated: Pair<String, String>? = null
        rule.setContent {
            NexusTheme { TransferDetailScreen(transfer.id, {}, {}, {}, {}, { to, note -> repeated = to to note }) }
        }
        // ₱12.34 appearing shows the screen loaded the transfer and formats it with two decimals.
        rule.waitForText("₱12.34")
        rule.onNodeWithText("Status is Succeeded in PHP.").assertExists()
        rule.onNodeWithText("Open payment detail").assertExists()
        rule.onNodeWithText("Send again").performScrollTo().performClick()
        assertEquals(transfer.to to "beans", repeated)
    }

    @Test
    fun payoutDetailShowsThePayoutsAmountAndStatus() {
        signIn()
        // A GCash payout of 101 with an account number in the details map; its settlement status
        // is expected to be Pending.
        val payout = runBlocking { repo.createPayout(101.0, PayoutMethod.GCASH, mapOf("account_no" to "0917"), AppEnvironment.LIVE) as Outcome.Ok }.data
        rule.setContent { NexusTheme { PayoutDetailScreen(payout.id, {}, {}, {}, {}) } }
        // 101.0 is shown with two decimals as ₱101.00.
        rule.waitForText("₱101.00")
        rule.onNodeWithText("Settlement status is Pending in PHP.").assertExists()
        rule.onNodeWithText("Open payment detail").assertExists()
    }
}
