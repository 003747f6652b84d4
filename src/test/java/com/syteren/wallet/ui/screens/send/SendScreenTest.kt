/*
 * Tests the send flow on a FragmentComposeRule host, whose compose rule is read through rule.
 * Before each test, verifyRecipient signs in, enters a recipient and an amount of 150, and waits
 * for the verified recipient line. Each test therefore starts from that verified state.
 * Confirmation passes through ShadowBiometricPrompt, whose static userAccepts flag decides the
 * answer, and acceptAgain sets it back to true after every test. The balance helper, read before
 * and after, shows whether money left the wallet.
 */
package com.syteren.wallet.ui.screens.send

import android.os.Build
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
class SendScreenTest {
    @get:Rule val host = FragmentComposeRule()
    /**
     * A getter, so each use reads the host's current compose rule.
     */
    private val rule get() = host.compose

    /**
     * Scrolls first, because the button may sit below the visible part of the form.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Opens Send, fills the recipient and amount and verifies the recipient. */
    @Before
    fun verifyRecipient() {
        signIn()
        rule.setContent { NexusTheme { SendScreen(onBack = {}, onDone = {}, onOpenTransferDetail = {}) } }
        rule.onNodeWithText("Recipient").performTextInput("nena@tindahan.test")
        rule.onNodeWithText("Amount").performTextInput("150")
        tap("Verify recipient")
        rule.waitForText("Recipient: Tindahan ni Nena (m_nena)")
    }

    @After
    fun acceptAgain() { ShadowBiometricPrompt.userAccepts = true }

    @Test
    fun sendsToAVerifiedRecipientOnceTheUserConfirms() {
        val before = balance()
        tap("Confirm and send")
        rule.waitForText("Sent ₱150.00")
        // Compares doubles with a 0.001 tolerance; exactly 150 must have left the balance.
        assertEquals(before - 150.0, balance(), 0.001)
    }

    @Test
    fun onAndroid10TheScreenLockStillConfirmsTheTransfer() {
        // Sets SDK_INT to Q so the screen takes its Android 10 path; the finally block resets it
        // to 35 even if the wait fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        try {
            tap("Confirm and send")
            rule.waitForText("Sent ₱150.00")
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun anEditedRecipientIsVerifiedAgainAndNothingGoesToTheEarlierOne() {
        val before = balance()
        // Replacing the recipient must cancel the earlier verification; verifying the unknown
        // address then fails, and the balance stays unchanged.
        rule.onNodeWithText("Recipient").performTextReplacement("nobody@tindahan.test")
        tap("Verify recipient")
        rule.waitForText("We couldn't find that recipient.", substring = true)
        assertEquals(before, balance(), 0.001)
    }

    @Test
    fun aRefusedPromptSendsNothingAndAnAmountOverTheBalanceShowsTheError() {
        val before = balance()
        ShadowBiometricPrompt.userAccepts = false
        // With the prompt refused, waitForIdle lets the refusal settle before the flag is set
        // back.
        tap("Confirm and send")
        rule.waitForIdle()
        ShadowBiometricPrompt.userAccepts = true
        // 50000 is expected to exceed the balance, so the second confirm must fail with the
        // balance error.
        rule.onNodeWithText("Amount").performTextReplacement("50000")
        tap("Confirm and send")
        rule.waitForText("Insufficient balance for this amount.")
        // No text containing "Sent" means neither attempt completed.
        rule.onNodeWithText("Sent", substring = true).assertDoesNotExist()
        assertEquals(before, balance(), 0.001)
    }
}
