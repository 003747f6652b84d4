/*
 * Tests the withdraw flow on a FragmentComposeRule host, whose compose rule is read through rule.
 * Before each test, fillForm signs in and enters an amount of 500 and a mobile number. The
 * withdraw helper clicks the one node that both has the text "Withdraw" and a click action, after
 * scrolling to it. ShadowBiometricPrompt's static userAccepts flag decides the confirmation, and
 * acceptAgain sets it back to true after every test. The balance helper shows whether money left
 * the wallet.
 */
package com.syteren.wallet.ui.screens.withdraw

import android.os.Build
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.syteren.wallet.balance
import com.syteren.wallet.signIn
import com.syteren.wallet.ui.screens.FragmentComposeRule
import com.syteren.wallet.ui.theme.NexusTheme
import com.syteren.wallet.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.util.ReflectionHelpers
import stubs.ShadowBiometricPrompt
import stubs.SyteRenTestRunner

@RunWith(SyteRenTestRunner::class)
class WithdrawScreenTest {
    @get:Rule val host = FragmentComposeRule()
    private val rule get() = host.compose

    /**
     * Requiring a click action tells the button apart from other nodes with the same text.
     */
    private fun withdraw() = rule.onNode(hasText("Withdraw") and hasClickAction()).performScrollTo().performClick()

    /** Opens Withdraw with a GCash number and an amount filled in. */
    @Before
    fun fillForm() {
        signIn()
        rule.setContent { NexusTheme { WithdrawScreen(onBack = {}, onDone = {}, onOpenPayoutDetail = {}) } }
        rule.onNodeWithText("Amount").performTextInput("500")
        rule.onNodeWithText("GCash number").performTextInput("09171234567")
    }

    @After
    fun acceptAgain() { ShadowBiometricPrompt.userAccepts = true }

    @Test
    fun paysOutOnceTheUserConfirms() {
        val before = balance()
        withdraw()
        rule.waitForText("Withdrawal pending")
        // A 500 withdrawal is shown with a 15 fee.
        rule.onNodeWithText("₱500.00 · fee ₱15.00").assertExists()
        // The balance is expected to fall by exactly the 500 entered.
        assertEquals(before - 500.0, balance(), 0.001)
    }

    @Test
    fun onAndroid10TheScreenLockStillConfirmsThePayout() {
        // Sets SDK_INT to Q so the screen takes its Android 10 path; the finally block resets it
        // to 35 even if the wait fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        try {
            withdraw()
            rule.waitForText("Withdrawal pending")
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun aRefusedPromptPaysNothingAndAnAmountOverTheBalanceShowsTheError() {
        val before = balance()
        ShadowBiometricPrompt.userAccepts = false
        withdraw()
        // With the prompt refused, waitForIdle lets the refusal settle before the flag is set
        // back.
        rule.waitForIdle()
        ShadowBiometricPrompt.userAccepts = true
        // 99999 is expected to exceed the balance, so the second attempt must fail with the
        // balance error.
        rule.onNodeWithText("Amount").performTextReplacement("99999")
        withdraw()
        rule.waitForText("Insufficient balance for this amount.")
        // No text containing "Withdrawal" means no pending withdrawal was shown for either
        // attempt.
        rule.onNodeWithText("Withdrawal", substring = true).assertDoesNotExist()
        assertEquals(before, balance(), 0.001)
    }
}
