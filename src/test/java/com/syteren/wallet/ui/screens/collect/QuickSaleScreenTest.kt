/*
 * Creates two quick-sale links in a row and pays only the second through sim. It checks that the
 * screen reports the payment and keeps the second link while the first stays unpaid. create clicks
 * the button and waits until the view model's Success state holds an id different from the one
 * before. Each call therefore returns the link it just made. idle moves the main looper's clock
 * forward so delayed work on it, such as polling, can run.
 */
package com.syteren.wallet.ui.screens.collect

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.syteren.wallet.data.model.PaymentLinkIntent
import com.syteren.wallet.pollThreeRounds
import com.syteren.wallet.signIn
import com.syteren.wallet.sim
import com.syteren.wallet.ui.theme.NexusTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.SyteRenTestRunner
import java.time.Duration

@RunWith(SyteRenTestRunner::class)
class QuickSaleScreenTest {
    @get:Rule val rule = createComposeRule()

    private fun idle(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        rule.waitForIdle()
    }

    @Test
    fun aPaidLinkShowsPaymentReceivedAndIsNotReplacedByAnEarlierLinksPoll() {
        signIn()
        val vm = QuickSaleViewModel()
        rule.setContent { NexusTheme { QuickSaleScreen(onBack = {}, viewModel = vm) } }
        rule.onNodeWithText("Coffee").performClick()
        create(vm)
        // The field is cleared first so that the second sale's amount is exactly 75.50.
        rule.onNodeWithText("Amount").performScrollTo().performTextClearance()
        rule.onNodeWithText("Amount").performTextInput("75.50")
        val second = create(vm)
        // Checks that the checkout URL points at this link's own id.
        assertTrue(second.checkoutUrl.endsWith("pay/${second.id}"))
        val paid = sim("payment-links/${second.id}/pay")
        // The JSON writes 75.50 as 75.5.
        assertTrue(paid, paid.contains("\"amount\":75.5"))
        rule.waitUntil(10_000) {
            // Each check moves the clock 3 s forward, which gives delayed work a chance to run
            // before the screen is read.
            idle(3)
            rule.onAllNodesWithText("Payment received").fetchSemanticsNodes().isNotEmpty()
        }
        // The earlier link is still unpaid: a poll of it left running would show it again.
        rule.pollThreeRounds()
        // The state still holds the second link, so no poll of the first has replaced it.
        assertEquals(second.id, (vm.state.value as QuickSaleState.Success).intent.id)
        rule.onNodeWithText("Payment received").assertExists()
    }

    /** Creates the sale and waits for its new link. */
    private fun create(vm: QuickSaleViewModel): PaymentLinkIntent {
        // This is the id shown before the click, or null when there is no link yet. Waiting for a
        // different id keeps a stale Success from being taken for the new link.
        val before = (vm.state.value as? QuickSaleState.Success)?.intent?.id
        rule.onNodeWithText("Create quick sale").performScrollTo().performClick()
        rule.waitUntil(10_000) {
            rule.waitForIdle()
            (vm.state.value as? QuickSaleState.Success)?.intent?.id.let { it != null && it != before }
        }
        return (vm.state.value as QuickSaleState.Success).intent
    }
}
