/*
 * Drives the add-funds screen through a view model the test holds, so the payment-link id can be
 * read from its state. The first test checks that a blank amount is refused. It then creates a
 * ₱150 Maya link, pays it through sim and waits for the screen to report the payment. The second
 * test checks that starting a new top-up returns the view model to Idle, and that paying the
 * earlier link afterwards doesn't bring that link back.
 */
package com.syteren.wallet.ui.screens.addfunds

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.syteren.wallet.pollThreeRounds
import com.syteren.wallet.signIn
import com.syteren.wallet.sim
import com.syteren.wallet.ui.theme.NexusTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import stubs.SyteRenTestRunner
import java.util.concurrent.TimeUnit

@RunWith(SyteRenTestRunner::class)
class AddFundsScreenTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Substring matching lets the check pass when the message carries more text around the
     * expected phrase.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aBlankAmountIsRefusedThenATopUpLinkShowsThePaymentOnceThePayerPays() {
        signIn()
        val vm = AddFundsViewModel()
        rule.setContent { NexusTheme { AddFundsScreen(onBack = {}, viewModel = vm) } }

        rule.onNodeWithText("Create top-up link").performScrollTo().performClick()
        rule.waitUntil(10_000) { shown("Enter a valid amount") }

        rule.onNodeWithText("Amount").performTextInput("150")
        // The choice of Maya is checked later, when the paid link reports method maya.
        rule.onNodeWithText("Maya").performClick()
        rule.onNodeWithText("Create top-up link").performScrollTo().performClick()
        rule.waitUntil(10_000) { shown("Waiting for customer payment") }

        // The cast fails the test unless the view model reached Success.
        val id = (vm.state.value as AddFundsState.Success).intent.id
        val paid = sim("payment-links/$id/pay")
        // The sim reply is passed as the assertion message, so a failure shows what the payment
        // returned.
        assertTrue(paid, paid.contains("\"amount\":150.0") && paid.contains("\"method\":\"maya\""))
        // The view model polls every 3 s on the main looper, whose clock moves only when told.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); shown("Payment received") }
    }

    @Test
    fun aNewTopUpIsNotTakenBackByTheEarlierLinksPoll() {
        signIn()
        val vm = AddFundsViewModel()
        rule.setContent { NexusTheme { AddFundsScreen(onBack = {}, viewModel = vm) } }
        rule.onNodeWithText("Amount").performTextInput("150")
        rule.onNodeWithText("Create top-up link").performScrollTo().performClick()
        rule.waitUntil(10_000) { shown("Waiting for customer payment") }
        val id = (vm.state.value as AddFundsState.Success).intent.id
        // The link id is read before New top-up resets the state, because afterwards it is no
        // longer in the view model.
        rule.onNodeWithText("New top-up").performScrollTo().performClick()
        sim("payment-links/$id/pay")
        // The state is checked only after the poll rounds, so a poll of the old link that was
        // still running would have had its chance to change it.
        rule.pollThreeRounds()
        assertEquals(AddFundsState.Idle, vm.state.value)
    }
}
