/*
 * Checks that the operations list shows a transfer and a payout made by this test, and that
 * clicking each row reports its id through the matching callback. The test signs in and creates
 * both records through the repository for the current environment before composing the screen. It
 * then scrolls the list to each row and clicks it. Both callbacks append to one shared list, so
 * the final assertion also checks that the transfer was opened before the payout.
 */
package com.syteren.wallet.ui.screens.operations

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.core.CurrencyFormatter
import com.syteren.wallet.data.model.PayoutMethod
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.signIn
import com.syteren.wallet.ui.theme.NexusTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.SyteRenTestRunner
import java.util.UUID
import kotlin.random.Random

@RunWith(SyteRenTestRunner::class)
class OperationsScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun listsATransferAndAPayoutAndOpensEach() {
        signIn()
        // A random six-character suffix makes the note unique, so the substring search finds this
        // run's transfer and not an older one.
        val note = "ops " + UUID.randomUUID().toString().take(6)
        // Random.nextInt(1, 4000) / 100.0 gives 0.01 to 39.99, so the amount falls between 60.01
        // and 99.99; for example, 1234 gives 72.34. Its formatted text is what picks out the
        // payout row.
        val payoutAmount = 60 + Random.nextInt(1, 4000) / 100.0
        val (transfer, payout) = runBlocking {
            val repo = ServiceLocator.walletRepository
            val env = ServiceLocator.environment.value
            // Each cast to Outcome.Ok fails the test with a ClassCastException if the call returns
            // any other outcome.
            val t = repo.sendTransfer("m_nena", 12.0, note, env) as Outcome.Ok
            val p = repo.createPayout(payoutAmount, PayoutMethod.GCASH, mapOf("account_number" to "09170000000"), env) as Outcome.Ok
            t.data to p.data
        }
        val opened = mutableListOf<String>()
        rule.setContent {
            NexusTheme { OperationsScreen({}, {}, {}, onTransferClicked = { opened += it }, onPayoutClicked = { opened += it }) }
        }
        val list = rule.onNode(hasScrollToIndexAction())
        // Rows load asynchronously, so the scroll is retried for up to 10 s; performScrollToNode
        // throws while no row has the note, and runCatching turns that into false.
        rule.waitUntil(10_000) { runCatching { list.performScrollToNode(hasText(note, substring = true)) }.isSuccess }
        rule.onNodeWithText(note, substring = true).performClick()
        list.performScrollToNode(hasText(CurrencyFormatter.format(payoutAmount)))
        rule.onNodeWithText(CurrencyFormatter.format(payoutAmount)).performClick()
        assertEquals(listOf(transfer.id, payout.id), opened)
    }
}
