package com.syteren.wallet.ui.screens.collect

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.syteren.wallet.signIn
import com.syteren.wallet.sim
import com.syteren.wallet.ui.theme.NexusTheme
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

    @Test
    fun presetAndTypedAmountMakeLinksThatShowPaymentReceivedOncePaid() {
        signIn()
        val vm = QuickSaleViewModel()
        rule.setContent { NexusTheme { QuickSaleScreen(onBack = {}, viewModel = vm) } }

        rule.onNodeWithText("Coffee").performClick()
        createAndPay(vm, "\"amount\":120.0")

        rule.onNodeWithText("Amount").performScrollTo().performTextClearance()
        rule.onNodeWithText("Amount").performTextInput("75.50")
        createAndPay(vm, "\"amount\":75.5")
    }

    /** Creates the sale, has the payer pay its link (fixed amount, so no amount is sent) and waits for the poll. */
    private fun createAndPay(vm: QuickSaleViewModel, paidAmount: String) {
        val before = (vm.state.value as? QuickSaleState.Success)?.intent?.id
        rule.onNodeWithText("Create quick sale").performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.waitForIdle(); (vm.state.value as? QuickSaleState.Success)?.intent?.id.let { it != null && it != before } }
        val link = (vm.state.value as QuickSaleState.Success).intent
        assertTrue(link.checkoutUrl.endsWith("pay/${link.id}"))
        val paid = sim("payment-links/${link.id}/pay")
        assertTrue(paid, paid.contains(paidAmount))
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            rule.onAllNodesWithText("Payment received").fetchSemanticsNodes().isNotEmpty()
        }
    }
}
